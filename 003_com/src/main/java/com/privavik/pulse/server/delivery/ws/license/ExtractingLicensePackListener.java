/*
 * Receives each entry of a license pack and stores it as one license. The entry is buffered and
 * parsed through LicensesServices to get its License. Its id names two outputs: the whole encoded
 * entry becomes id.secure.license in the private folder, and the decoded license.xml becomes
 * id/license.xml in the public folder. Each entry's failure is caught and kept for
 * AddLicenseServlet to check after the read.
 */
package com.privavik.pulse.server.delivery.ws.license;

import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.server.delivery.license.IJarEntryListener;
import com.privavik.pulse.server.delivery.license.LicensesServices;
import com.privavik.pulse.server.delivery.license.XORInputStream;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarEntry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ExtractingLicensePackListener implements IJarEntryListener {

	/**
	 * Holds the exception from the most recent failing entry; later entries still run, and a later
	 * failure replaces an earlier one.
	 */
	private Exception extractError;
	private File licensesFolder;
	private File privateLicensesFolder;
	public ExtractingLicensePackListener(File licenses,
			File privateLicenses) {
		this.privateLicensesFolder = privateLicenses;
		this.licensesFolder = licenses;
	}

	@Override
	public void accept(JarEntry entry, InputStream in) {
		try {
			LicensesServices svc = LicensesServices.getInstance();
			LicensesServices.LicenseListener ll = svc.new LicenseListener();
			// The entry is buffered because its bytes are read three times: to parse the license,
			// to extract license.xml and to write the private copy.
			ByteArrayOutputStream bout  = new ByteArrayOutputStream();
			StreamServices.copy(in,bout);
			byte[] bytes = bout.toByteArray();
			svc.secureRead(new ByteArrayInputStream(bytes), ll);
			saveLicense (ll.getLicense(), bytes);
		} catch (Exception e){
			extractError = e;
		}

	}



	private void saveLicense(License license, byte[] bytes) throws Exception {
		OutputStream out = null;
		OutputStream out2 = null;
		try { 
			File licensesOut = new File (licensesFolder,license.getId()+"/license.xml");
			// mkdirs creates the per-license folder named by the id before any file is opened
			// inside it.
			licensesOut.getParentFile().mkdirs();
			out = new FileOutputStream (licensesOut);
			copyLicenseXML(new ByteArrayInputStream(bytes),licensesOut);
			
			File licensesOut2 = new File (privateLicensesFolder,license.getId()+".secure.license");
			licensesOut2.getParentFile().mkdirs();
			out2 = new BufferedOutputStream(new FileOutputStream (licensesOut2));
			StreamServices.copy(new ByteArrayInputStream(bytes), out2);
		}finally {
			if (out2 != null) out2.close();
			if (out != null) out.close();			
		}
		
	}

	/**
	 * Writes each license.xml entry found in the decoded zip to the file, and closes both the zip
	 * stream and the stream it was given.
	 */
	private void copyLicenseXML(InputStream in, File file) throws Exception {
		ZipInputStream zin = new ZipInputStream(new XORInputStream(in));
		try { 
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null){
				if ("license.xml".equals(entry.getName())) {
					OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
					try { 
						StreamServices.copy(zin, out);
					} finally {
						out.close();
					}
		        }
			}
		} finally {
			zin.close();
			in.close();
		}		
	}


	public Exception getExtractError() {
		return extractError;
	}

}
