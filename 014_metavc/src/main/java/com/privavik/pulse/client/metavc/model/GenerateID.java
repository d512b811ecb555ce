/*
 * Builds 13-character identifiers and keeps drawing new ones until AdminConsoleRoot reports that
 * the ID is unused for the requested kind. Each public method follows the same retry loop, and the
 * loop has no limit. The format is four random digits, a dash, three letters from the low 15 bits
 * of the clock, a dash, three digits from the rest of the clock, and one random digit.
 */
package com.privavik.pulse.client.metavc.model;

public class GenerateID {

    /**
     * There are 47 characters, but only indexes 0 to 31 are reachable because each index is a
     * 5-bit value.
     */
    private static final char[] character=new char[]{'a','b','c','d','e','f','g','h','j','k','l','m',
        'n','p','q','r','s','t','u','v','w','x','y','z','A','B','C','D','E','F','G','H','J','K','M','N','P',
        'Q','R','S','T','U','V','W','X','Y','Z'};
    
    /**
     * Draws until the root reports that the package ID is unique.
     */
    public static String generateDeliveryPackageID() {
        String id = generateID();
        while ( !AdminConsoleRoot.getRoot().isPackageIDUnique(id)) {
            id = generateID();
        }
        
        return id;
    }

    public static String generateThirdPartyLibraryID() {
    	String id = generateID();
    	while ( !AdminConsoleRoot.getRoot().isThirdPartyLibraryIDUnique(id)) {
    		id = generateID();
    	}

        return id;
    }

    public static String generateAccessPolicyID() {
    	String id = generateID();
    	while ( !AdminConsoleRoot.getRoot().isAccessPolicyIDUnique(id)) {
    		id = generateID();
    	}

    	return id;
    }

    public static String generateDelegationPolicyID() {
        String id = generateID();
        while ( !AdminConsoleRoot.getRoot().isDelegationPolicyIDUnique(id)) {
            id = generateID();
        }

	    return id;
	}
	
	public static String generateEnvironmentalPolicyID() {
		String id = generateID();
		while ( !AdminConsoleRoot.getRoot().isEnvironmentalPolicyIDUnique(id)) {
			id = generateID();
		}

		return id;
	}

	public static String generateSecurityPolicyID() {
		String id = generateID();
		while ( !AdminConsoleRoot.getRoot().isSecurityPolicyIDUnique(id)) {
			id = generateID();
		}
		
		return id;
    }

    public static String generateSecureMarketplaceID() {
        String id = generateID();
        while ( !AdminConsoleRoot.getRoot().isMarketplaceIDUnique(id)) {
            id = generateID();
        }

        return id;
    }
    
    public static String generateDeliveryGroupID() {
        String id = generateID();
        while ( !AdminConsoleRoot.getRoot().isDeliveryGroupIDUnique(id)) {
            id = generateID();
        }
        
        return id;
    }
    
    private static String generateID() {
        StringBuffer id = new StringBuffer(13);
        
        long time = System.currentTimeMillis();
        int random;

        for (int i = 0; i < 4;i++)
        {
            // Math.random() is below 1, so the digit falls in 0–9.
            random = (int)Math.floor(Math.random()*10);
            id.append(random);
        }
        
        id.append('-');

        for (int i=0; i < 3; i++) {
        	// Takes 5 bits at a time from the low end, covering 15 bits of milliseconds, so this
        	// part repeats every 32768 ms.
        	int charIdx = (int) (time & 0x1F);
            id.append(character[charIdx]);
            time >>= 5;
        }

        id.append('-');

        // After three 5-bit shifts, time holds the milliseconds divided by 32768. Its last three
        // decimal digits are appended in reverse, so for 123456 the appended characters are 6, 5,
        // 4.
        char[] tail2 = String.valueOf(time).toCharArray();

        for (int i = 0; i < 3; i++) {
            id.append(tail2[tail2.length - i - 1]);
        }

        random = (int)Math.floor(Math.random()*10);
        id.append(random);
        
        return id.toString();
    }
}
