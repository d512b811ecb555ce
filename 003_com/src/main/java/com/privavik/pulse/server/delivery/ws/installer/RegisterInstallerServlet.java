/*
 * Takes a gzipped UTF-8 XML installer description from the request body and adds a content-control
 * element under its single runtime-settings child. The element's settings come from the server
 * license with the latest expiry. The response body is a two-byte length, the public key text of
 * User.DUMMY, and then the modified XML, serialized, gzipped and passed through an RSA cipher
 * initialised with that user's private key. GET and POST are handled the same way. Because
 * User.DUMMY is a static singleton, every response from one JVM carries the same key pair.
 */
package com.privavik.pulse.server.delivery.ws.installer;

import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.license.LicenseEnablement;
import com.privavik.pulse.common.delivery.model.license.LicenseServerEnablement;
import com.privavik.pulse.server.delivery.license.LicensesServices;
import com.privavik.pulse2.common.util.BlockCipherOutputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.interfaces.RSAPrivateKey;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class RegisterInstallerServlet extends HttpServlet {

	private static final long serialVersionUID = 728639439299880343L;

	/**
	 * When set, a server that would otherwise get an evaluation constraint gets AlwaysAuthorized
	 * instead.
	 */
	public static boolean adminConsoleHack = false;

	@Override
	protected void doGet(HttpServletRequest request,
	                     HttpServletResponse response) throws ServletException,
	                                                  IOException {
		User user = User.DUMMY;

		String guid = request.getHeader("guid");

		// Reads the whole request body, so this must happen before anything else consumes the
		// input stream.
		Document doc = getDocument(request);

		boolean evaluation = false;
		long expiration = 0;

		// Compute evaluation and expiration
		Set<License> serverLicenses = LicensesServices.getInstance()
				.getServerLicenses();
		License l = null;
		// Keeps the license with the largest getExpiresOn; on a tie the one met first in the set's
		// iteration order stays, and an empty set leaves l null.
		for (License license : serverLicenses) {
			if (l == null) {
				l = license;
			} else {
				if (license.getExpiresOn() > l.getExpiresOn()) {
					l = license;
				}
			}
		}
		if (l != null) {
			// If several enablements are server enablements, the last one decides; if none is,
			// evaluation stays false and expiration stays 0.
			for (LicenseEnablement le : l.getEnablements()) {
				if (le instanceof LicenseServerEnablement) {
					evaluation = ((LicenseServerEnablement) le).isEvaluation();
					// Scales by 1000, which treats getExpiresOn as seconds and yields
					// milliseconds, e.g. 86,400 becomes 86,400,000.
					expiration = l.getExpiresOn() * 1000;
				}
			}
		} else {
			// no license: evaluation expiring in two days
			evaluation = true;
			// Two days is 172,800,000 ms, which still fits in int, so the int product does not
			// overflow before it is added to the long time.
			expiration = System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 2);
		}

		// Get the installer constraints
		IInstallerAuthorization authorization = null;
		if (evaluation && !adminConsoleHack) {
			authorization = new EvaluationAuthorized(expiration);
		} else {
			authorization = new AlwaysAuthorized();
		}

		// Insert the constraint
		Element root = injectContentControl(authorization, guid, doc);

		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("application/octet-stream");

		ServletOutputStream sos = response.getOutputStream();

		// The key goes out first, unencrypted and length-prefixed, ahead of the encrypted body on
		// the same stream.
		writePublicKey(user, sos);
		writeEncryptedDocument(root, user, sos);

		sos.flush();

	}

	/**
	 * The prefix is the low 16 bits of the byte length, high byte first; e.g. 262 bytes are
	 * written as 1 then 6.
	 */
	private void writePublicKey(User user, ServletOutputStream sos)
			throws UnsupportedEncodingException, IOException {
		byte[] pkb = user.getPrivateData().getPublicKeyEncoded()
				.getBytes("UTF-8");
		int sz = pkb.length;
		sos.write(sz >> 8 & 0xFF);
		sos.write(sz & 0xFF);
		sos.write(pkb);
		sos.flush();
	}

	/**
	 * Requires exactly one runtime-settings child of the root and no content-control under it;
	 * either violation throws IllegalArgumentException, which escapes doGet unwrapped.
	 */
	private Element injectContentControl(IInstallerAuthorization constraints,
	                                     String guid, Document doc) {
		Element root = doc.getDocumentElement();

		// Make a content control
		MaynstallElements rts = MaynstallElements.findChildren(root,
				"runtime-settings");
		if (rts.getLength() != 1) {
			throw new IllegalArgumentException(
					"Installer instance must have only one runtime-settings element");
		}
		Element runtimeSettings = rts.get(0);
		MaynstallElements cccs = MaynstallElements.findChildren(runtimeSettings,
				"content-control");
		if (!cccs.isEmpty()) {
			throw new IllegalArgumentException(
					"The content-control element cannot be specified client-side");
		}
		Element contentControl = MaynstallElements.createElement(
				runtimeSettings, "content-control");

		// Set the control info
		contentControl.setAttribute("control-type",
				constraints.getContentControlType().toString());
		// A negative lifespan is mapped to Long.MAX_VALUE, so it is written as the largest
		// possible number rather than a negative one.
		long expiration = constraints.getInstallerLifespan();
		if (expiration < 0) {
			// Negative lifespan means no expiration
			expiration = Long.MAX_VALUE;
		} else if (expiration == 0) {
			expiration = 0;
		}
		// The trial text is written for every authorization type, including AlwaysAuthorized.
		contentControl.setAttribute("trial-text",
				"SDC Trial");
		contentControl.setAttribute("expiration",
				Long.toString(expiration));
		return root;
	}

	/**
	 * Builds the chain writer, then gzip, then block cipher, then the given stream, and finishes
	 * it without closing, so the servlet stream stays open for doGet to flush.
	 */
	private void writeEncryptedDocument(Element doc, User user, OutputStream os)
			throws ServletException {
		// Set up
		Cipher cipher = setupCipher(user);

		// Write
		try {
			BlockCipherOutputStream bos = new BlockCipherOutputStream(os,
					cipher, Cipher.ENCRYPT_MODE);
			GZIPOutputStream gos = new GZIPOutputStream(bos);
			OutputStreamWriter osw = new OutputStreamWriter(gos, "UTF-8");
			StreamResult result = new StreamResult(osw);
			DOMSource source = new DOMSource(doc);
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			transformer.transform(source, result);

			// The gzip trailer must pass through the cipher stream before that stream is finished,
			// so this order matters.
			gos.finish();

			bos.finish();
			bos.flush();
		} catch (Exception ex) {
			// Any failure in serializing, compressing or encrypting is wrapped with the user's
			// display name and id.
			throw new ServletException(
					"Could not register installer contents for "
							+ user.getDisplayName() + ":" + user.getId(), ex);
		}
	}

	/**
	 * Rebuilds the private key from its hex text on each call and uses the provider's default
	 * transformation for "RSA".
	 */
	private Cipher setupCipher(User user) throws ServletException {
		try {
			RSAPrivateKey rsaKey = user.getPrivateData().getPrivateKey();
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, rsaKey);
			return cipher;
		} catch (Exception x) {
			throw new ServletException(
					"Could not set up registration keys for "
							+ user.getDisplayName() + ":" + user.getId(), x);
		}
	}

	private Document getDocument(HttpServletRequest req) throws ServletException {
		try {
			ServletInputStream inputStream = req.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(inputStream);
			// The GZIPInputStream constructor reads the gzip header, so a body that is not gzip
			// fails here and is reported as a parse failure.
			GZIPInputStream gis = new GZIPInputStream(bis);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from client-supplied XML
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new InputStreamReader(gis,
					"UTF-8")));
			return doc;
		} catch (Exception ex) {
			throw new ServletException("Could not parse installer xml document.", ex);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request,
	                      HttpServletResponse response) throws ServletException,
	                                                   IOException {
		doGet(request, response);
	}
}
