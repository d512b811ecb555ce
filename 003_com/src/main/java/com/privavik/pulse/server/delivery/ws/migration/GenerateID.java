/*
 * Builds short marketplace ids from random digits and bits and digits of the current time,
 * retrying until no stored marketplace uses the id. Each uniqueness check scans every versioned
 * Marketplace inside its own model transaction.
 */
package com.privavik.pulse.server.delivery.ws.migration;

import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GenerateID {

	/**
	 * Only indexes 0 to 31 are reachable, because generateID masks five bits per pick, so ids draw
	 * on the lowercase letters and A to H.
	 */
	private static final char[] character = { 'a', 'b', 'c', 'd', 'e', 'f',
			'g', 'h', 'j', 'k', 'l', 'm', 'n', 'p', 'q', 'r', 's', 't', 'u',
			'v', 'w', 'x', 'y', 'z', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
			'J', 'K', 'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
			'Y', 'Z' };

	public static String generateSecureMarketplaceID() {
		String id = generateID();
		while (!isMarketplaceIDUnique(id)) {
			id = generateID();
		}
		return id;
	}

	private static boolean isMarketplaceIDUnique(String id) {
		if (id == null)
			return false;

		ModelTransaction t = ModelService.getInstance().beginTransaction();
		try {
			List<Marketplace> all = t.getAllVersioned(Marketplace.class);
			if (all == null) {
				return true;
			}
			for (Marketplace marketplace : all) {
				if (id.equals(marketplace.getId())) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			Logger.getLogger(GenerateID.class.getName()).log(
					Level.WARNING,
					"Could not read existing marketplaces to check for unique id " + id, //$NON-NLS-1$
					e);
			// A failed read is logged and the id is treated as unique, so the generation loop ends
			// instead of retrying.
			return true;
		} finally {
			t.unlock();
		}
	}

	public static String generateID() {
		// The layout is four random digits, a dash, three letters from the low 15 bits of the
		// time, a dash, the last three digits of the remaining time in reverse, and one random
		// digit, 13 characters in all; e.g. a shifted value ending 882 appends 2, 8, 8.
		StringBuffer buffer = new StringBuffer(13);
		long sample = System.currentTimeMillis();

		for (int i = 0; i < 4; i++) {
			buffer.append((int) Math.floor(Math.random() * 10));
		}
		buffer.append('-');
		for (int i = 0; i < 3; i++) {
			buffer.append(character[(int) (sample & 0x1F)]);
			sample >>= 5;
		}
		buffer.append('-');
		char[] time = String.valueOf(sample).toCharArray();
		for (int i = 0; i < 3; i++) {
			buffer.append(time[time.length - i - 1]);
		}
		buffer.append((int) Math.floor(Math.random() * 10));

		return buffer.toString();
	}
}
