package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.event.DataFilesResetEvent;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.common.delivery.ws.event.SyncEvent;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.common.ServerDeliveryEventListener;
import com.privavik.pulse.server.delivery.internal.DeliveryServerApplicationControl;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;

/**
 * Helper class keeping the sequence of the data files and the sequence of the
 * server in step.
 * 
 * The sequence value stored in the server/sequence.control file of the data
 * directory is compared with the last server sequence number. If the data
 * files value is behind the server value, the data files need a reset.
 * 
 * If either value is missing, no reset is needed.
 * 
 */
public class SequenceControlHelper implements ServerDeliveryEventListener{

	/**
	 * Created at class load, so the data directory must be resolvable then. The listener is
	 * registered on first use of the class.
	 */
	private static SequenceControlHelper instance = new SequenceControlHelper();
	
	private File dataFilesSequenceFile;
	private Long sequenceOnStartup;
	
	private SequenceControlHelper() {
		File dataDir = ModelTransaction.getDataDirectory();
		this.dataFilesSequenceFile = new File(dataDir, "server/sequence.control");
		
		// Make sure the directory of the sequence file exists
		if (!this.dataFilesSequenceFile.getParentFile().exists()) {
			this.dataFilesSequenceFile.getParentFile().mkdirs();
		}
		
		// Add listener to Event Queue
		EventsService.getInstance().addListener(this);
	}
	
	public static SequenceControlHelper getInstance() {
		return instance;
	}
	
	public boolean needsReset() {
		return needsReset(false);
	}

	/**
	 * When server is true and a startup sequence is recorded, the data-file value is compared with
	 * the startup value instead of the current one. A missing data-file or server value always
	 * means no reset. For example, data 100 and server 200 gives true.
	 */
	public boolean needsReset(boolean server) {
		// We obtain Data Files Sequence, if returned value is null, 
		// then we have no object, and no need to reset
		Long dataFilesSequenceNumber = getDataFilesSequenceNumber();
		if(dataFilesSequenceNumber == null) {
			return false;
		}
		
		// We obtain value from server state, if returned value is null, 
		// then the server has no sequence and no reset is needed
		Long serverSequenceNumber = DeliveryServerApplicationControl.getInstance().getLastServerSequenceNumber();
		if(serverSequenceNumber == null) {
			return false;
		}
		
		// Checks if it needs to compare the values with server startup values 
		// or last server values
		if(server && sequenceOnStartup != null) {
			// Check if the value on the data dir is out of sync with the value on 
			// startup (not the current)
			if(dataFilesSequenceNumber < sequenceOnStartup) {
				// Sync is needed
				return true;
			}
		}else {
			// Check if the value on the data dir is out of sync
			if(dataFilesSequenceNumber < serverSequenceNumber) {
				// Sync is needed
				return true;
			}
		}
		
		// No sync is needed
		return false;
	}
	
	/**
	 * The file holds one number on its first line. A missing, empty or unparseable file yields
	 * null, which needsReset treats as no reset.
	 */
	public Long getDataFilesSequenceNumber() {
		BufferedReader br = null;
		try {
			if (!this.dataFilesSequenceFile.exists())
				return null;

			br = new BufferedReader(new FileReader(this.dataFilesSequenceFile));
			return Long.parseLong(br.readLine());
			
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING,
					"Unable to read Data Files sequence file", e);
		} finally {
			if (br != null) {
				try {br.close();}
				catch (IOException e1) {}
			}
		}
		
		return null;
	}
	
	public void updateDataFilesSequence(Long sequenceNumber) {
		BufferedWriter bw = null;
		try {
			// Overwrites the file with just the number. Failures are logged, not thrown.
			bw = new BufferedWriter(new FileWriter(this.dataFilesSequenceFile));
			bw.write(sequenceNumber.toString());
			
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING,
					"Unable to update Data Files Sequence file.", e);
		} finally {
			if (bw != null) {
				try {bw.close();}
				catch (IOException e1) {
					DeliveryLog.io().log(Level.WARNING,
							"Unable to update Data Files Sequence file.", e1);
				}
			}
		}
	}
	
	public void setSequenceOnStartup(Long sequenceOnStartup) {
		this.sequenceOnStartup = sequenceOnStartup;
	}
	
	public Long getSequenceOnStartup() {
		return sequenceOnStartup;
	}
	
	
	public void syncSequences() {
		// The current time in milliseconds becomes the new sequence, so later syncs normally get
		// larger values. Both sides get the same value and compare equal afterwards.
		Long newSequence = new Long(System.currentTimeMillis());
		
		updateDataFilesSequence(newSequence);
		
		try {
			DeliveryServerApplicationControl.getInstance().setLastServerSequenceNumber(newSequence);
		
		} catch (IOException e) {
			DeliveryLog.io().log(Level.WARNING,
					"Unable to update server Sequence Number", e);
		}
	}

	
	
	@Override
	public void received(DeliveryEvent event) {
		// Sync and data-file reset events both bring the two sequences back into step.
		if (event instanceof SyncEvent || event instanceof DataFilesResetEvent) {
			syncSequences();
		}
	}
}
