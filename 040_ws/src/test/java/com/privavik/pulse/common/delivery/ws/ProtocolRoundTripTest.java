package com.privavik.pulse.common.delivery.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.ws.api.APIBuildPackRequest;
import com.privavik.pulse.common.delivery.ws.api.APIRemoveLibraryVersionsResponse;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import java.util.Arrays;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Version;

class ProtocolRoundTripTest {

	@Test
	void requestAndResponseSurviveTheMarshaller() throws Exception {
		APIBuildPackRequest request = new APIBuildPackRequest();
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
		assertEquals("/ws/build/api/pack/build", read.getWSRelativePath().getFullURL());

		APIRemoveLibraryVersionsResponse response = new APIRemoveLibraryVersionsResponse();
		response.setStatus(new Status(IStatus.ERROR, "test", 3123, "in use", null));
		response.setVersionsInUse(new TreeSet<Version>(Arrays.asList(new Version("1.0.0"), new Version("2.0.0"))));
		APIRemoveLibraryVersionsResponse answer = marshaller.unmarshalFromByteArray(
				APIRemoveLibraryVersionsResponse.class, marshaller.marshalToByteArray(response), false);
		assertFalse(answer.isSuccess());
		assertEquals(3123, answer.getStatus().getCode());
		assertEquals("in use", answer.getStatus().getMessage());
		assertEquals(response.getVersionsInUse(), answer.getVersionsInUse());
		assertTrue(answer.hasVersionInformation());
		assertTrue(new APIRemoveLibraryVersionsResponse().isSuccess());
	}
}
