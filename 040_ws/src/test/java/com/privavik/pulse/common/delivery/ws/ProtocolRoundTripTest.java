/*
 * Round-trips protocol objects through the shared DeliveryMarshaller and checks that fields,
 * nested types and values the objects derive for themselves survive. The second test sends a list
 * holding several event subclasses and checks that the concrete classes come back. The last test
 * builds a file-upload request without the marshaller and reads its "payload" stream, to check
 * which slice of a file a chunk index selects.
 */
package com.privavik.pulse.common.delivery.ws;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.ws.api.APIBuildPackRequest;
import com.privavik.pulse.common.delivery.ws.api.APIRemoveLibraryVersionsResponse;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.common.delivery.ws.event.EventResponse;
import com.privavik.pulse.common.delivery.ws.event.EventType;
import com.privavik.pulse.common.delivery.ws.event.SyncEvent;
import com.privavik.pulse.common.delivery.ws.event.TargetedMessageEvent;
import com.privavik.pulse.common.delivery.ws.upload.FileUploadRequest;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;

class ProtocolRoundTripTest {

	@Test
	void requestAndResponseSurviveTheMarshaller() throws Exception {
		APIBuildPackRequest request = new APIBuildPackRequest();
		// The version carries a qualifier, so the equality check below also covers the qualifier
		// surviving the trip.
		request.setClientVersion(new Version("4.6.0.unknown"));
		AuthenticationKey key = new AuthenticationKey();
		key.setUser("builder");
		request.setAuthentication(key);
		request.setPackID("pack.a");
		request.setUploadedAt(new UploadedFileIdentifier("1234", true));

		DeliveryMarshaller marshaller = DeliveryMarshaller.getInstance();
		APIBuildPackRequest read = marshaller.unmarshalFromByteArray(APIBuildPackRequest.class,
				marshaller.marshalToByteArray(request), false);
		assertEquals(new Version("4.6.0.unknown"), read.getClientVersion());
		assertEquals("builder", read.getAuthentication().getUser());
		assertEquals("pack.a", read.getPackID());
		assertEquals("1234", read.getUploadedAt().getKey());
		assertTrue(read.getUploadedAt().isFinalized());
		// The request never sets this path. The value comes from the unmarshalled object's type,
		// so a wrong class on the way back would fail here.
		assertEquals("/ws/build/api/pack/build", read.getWSRelativePath().getFullURL());

		APIRemoveLibraryVersionsResponse response = new APIRemoveLibraryVersionsResponse();
		// An ERROR status must make isSuccess false. Code and message are checked one by one,
		// because only these fields are compared, not the status object.
		response.setStatus(new Status(IStatus.ERROR, "test", 3123, "in use", null));
		response.setVersionsInUse(new TreeSet<Version>(Arrays.asList(new Version("1.0.0"), new Version("2.0.0"))));
		APIRemoveLibraryVersionsResponse answer = marshaller.unmarshalFromByteArray(
				APIRemoveLibraryVersionsResponse.class, marshaller.marshalToByteArray(response), false);
		assertFalse(answer.isSuccess());
		assertEquals(3123, answer.getStatus().getCode());
		assertEquals("in use", answer.getStatus().getMessage());
		assertEquals(response.getVersionsInUse(), answer.getVersionsInUse());
		assertTrue(answer.hasVersionInformation());
		// A response that was never given a status reports success.
		assertTrue(new APIRemoveLibraryVersionsResponse().isSuccess());
	}

	@Test
	void eventsKeepTheirKindsOnTheWire() throws Exception {
		AlertEvent alert = new AlertEvent();
		alert.setAlert(new Alert());
		alert.getAlert().setStatus(new Status(IStatus.WARNING, "test", "disk low"));
		alert.setSequenceID(7);
		TargetedMessageEvent message = new TargetedMessageEvent();
		message.setTarget("build-1");
		message.setMessage("unzipping");
		EventResponse response = new EventResponse();
		response.setLatestSequenceID(9);
		// Three different event subclasses in one list. The casts below fail unless each element
		// comes back as its own concrete class and in its original order.
		response.setEvents(Arrays.asList(alert, new SyncEvent("console-2"), message));

		DeliveryMarshaller marshaller = DeliveryMarshaller.getInstance();
		EventResponse read = marshaller.unmarshalFromByteArray(EventResponse.class,
				marshaller.marshalToByteArray(response), false);
		assertEquals(9, read.getLatestSequenceID());
		List<DeliveryEvent> events = read.getEvents();
		assertEquals(EventType.ALERT, events.get(0).getType());
		assertEquals(7, events.get(0).getSequenceID());
		assertEquals("disk low", ((AlertEvent) events.get(0)).getAlert().getStatus().getMessage());
		assertEquals("console-2", ((SyncEvent) events.get(1)).getOriginatorID());
		assertEquals("build-1", ((TargetedMessageEvent) events.get(2)).getTarget());
		assertEquals("unzipping", ((TargetedMessageEvent) events.get(2)).getMessage());

		EventResponse empty = marshaller.unmarshalFromByteArray(EventResponse.class,
				marshaller.marshalToByteArray(new EventResponse()), false);
		// The events list must come back non-null even when nothing was sent, or isEmpty would
		// throw.
		assertTrue(empty.getEvents().isEmpty());
	}

	/**
	 * A later chunk that names only its index (its offset left at -1, which the server places at
	 * index times 1 MiB) sends that slice of the file.
	 */
	@Test
	void chunkNamedByItsIndexSendsItsOwnSlice(@TempDir Path work) throws Exception {
		// One MiB plus 10 bytes. Each byte holds its MiB index plus one, so byte 1048575 is 1 and
		// byte 1048576 is 2, and a wrong slice shows as wrong values.
		byte[] content = new byte[1048576 + 10];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) (i / 1048576 + 1);
		}
		Path file = Files.write(work.resolve("upload.bin"), content);
		FileUploadRequest request = new FileUploadRequest(file.toFile());
		request.setChunkIndex(1);
		// Only the index and the length are set. The expected bytes are the 10 starting at 1 ×
		// 1048576.
		request.setPayloadLength(10);
		try (InputStream payload = request.getStreamProvider().getStreamByName("payload")) {
			assertArrayEquals(Arrays.copyOfRange(content, 1048576, content.length), payload.readAllBytes());
		}
	}
}
