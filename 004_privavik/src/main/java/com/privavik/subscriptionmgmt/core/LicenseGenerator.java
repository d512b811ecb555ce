package com.privavik.subscriptionmgmt.core;

import com.privavik.pulse2.common.util.StringUtil;

import java.util.Random;

public class LicenseGenerator {

	public static String computeKey(String companyData, ProductInfo productInfo,
			int numLicenses, char trialIndicator, String expirationDate)
			throws InvalidLicenseDataException {
		String trimmedLicensee = companyData == null ? "" : companyData.trim();
		if (trimmedLicensee.length() == 0) {
			throw new InvalidLicenseDataException("Licensee Data Required");
		}
		if (productInfo == null) {
			throw new InvalidLicenseDataException("Product Data Required");
		}
		IDEPlatformInfo idePlatformInfo = productInfo.getIDEPlatformInfo();
		if (numLicenses < 0 || numLicenses > 999) {
			throw new InvalidLicenseDataException(
					"License count missing or invalid value");
		}
		String numLicensesAsString = StringUtil.leftPad(String
				.valueOf(numLicenses), 3, "0");
		String trimmedExpDate = expirationDate == null ? "" : expirationDate
				.trim();
		if (trimmedExpDate.length() != 6
				|| !StringUtil.isNumeric(trimmedExpDate)) {
			throw new InvalidLicenseDataException(
					"Invalid Expiration Date");
		}
		String minorVersionString = StringUtil.leftPad(String.valueOf(productInfo
				.getMinorVersion()), 2, "0");

		String key = companyData.substring(0, 1) + trialIndicator
		        + idePlatformInfo.getPlatformCode() + idePlatformInfo.getMajorVersion()
				+ productInfo.getProductCode() + "-" + productInfo.getMajorVersion()
				+ minorVersionString + numLicensesAsString + "-" + expirationDate
				+ "-";
		int checksum = computePositiveHashCode(key
				+ "Decompiling this copyrighted software is a violation of both your license agreement and the Digital Millenium Copyright Act of 1998 (http://www.loc.gov/copyright/legislation/dmca.pdf). Under section 1204 of the DMCA, penalties range up to a $500,000 fine or up to five years imprisonment for a first offense. Think about it; pay for a license, avoid prosecution, and feel better about yourself."
				+ companyData);
		return StringUtil.performRot13(key + checksum);
	}

    public static String computeMobiOneKey(String company, ProductInfo productInfo, int numLicenses, char mainTrialIndicator, String expirationDate) throws InvalidLicenseDataException {

    if (StringUtil.isNullOrEmpty(company))
      throw new InvalidLicenseDataException("Licensee Data Required");
    
    String strippedCompany = company.replaceAll("(\\W|_)", "");
    if (StringUtil.isNullOrEmpty(strippedCompany) || strippedCompany.length() < 4)
      throw new InvalidLicenseDataException("Licensee Data Required");
    String companyKey = strippedCompany.substring(0, 2).toUpperCase();
    String companySalt = strippedCompany.substring(2, 4).toUpperCase();
    
    if (numLicenses < 0 || numLicenses > 999) {
      throw new InvalidLicenseDataException("License count missing or invalid value");
    }
    String numLicensesAsString = StringUtil.leftPad(Integer.toString(numLicenses, ALPHA_NUM_BASE), 2, "0");
    String productVersion = Integer.toString(productInfo.getMajorVersion(), ALPHA_NUM_BASE);
    String salt = Long.toString(System.currentTimeMillis() % 999999L, ALPHA_NUM_BASE);
    String saltKey = salt.substring(0, 2).toUpperCase();
    String saltSalt = salt.substring(2, 4).toUpperCase();
    
    String validator = Integer.toString(new Random().nextInt(ALPHA_NUM_BASE), ALPHA_NUM_BASE).toUpperCase();

    String key = companyKey.substring(0, 1) +  
    		saltKey.substring(0, 1) + "L" + saltKey.substring(1, 2) + 
    		companyKey.substring(1, 2) + companySalt.substring(0, 1) +
    		saltSalt.substring(0, 1) + productVersion + saltSalt.substring(1, 2) +
    		companySalt.substring(1, 2) + validator.substring(0, 1) + numLicensesAsString;
    
    int checksum = computePositiveHashCode(key + "Decompiling this copyrighted software is a violation of both your license agreement and the Digital Millenium Copyright Act of 1998 (http://www.loc.gov/copyright/legislation/dmca.pdf). Under section 1204 of the DMCA, penalties range up to a $500,000 fine or up to five years imprisonment for a first offense. Think about it; pay for a license, avoid prosecution, and feel better about yourself." + company);
    String checkString = Integer.toString(checksum, ALPHA_NUM_BASE).toUpperCase();
    String checkLength = Integer.toString(checkString.length(), ALPHA_NUM_BASE).toUpperCase();
    key += checkLength + checkString;

    int code1Length = key.length();
    key += " ";
    int paddingLen = 5 - (key.length() % 5);
    if (paddingLen < 5 && paddingLen > 0) {
      String padding = Long.toString(System.currentTimeMillis(), ALPHA_NUM_BASE).toUpperCase();
      key += padding.substring(0, paddingLen);
    }
    
    String code2LengthStr = Integer.toString(key.length(), ALPHA_NUM_BASE).toUpperCase();
    key = key.substring(0, code1Length)
      + code2LengthStr.substring(0, 1)
      + key.substring(code1Length + 1);
    
    key = StringUtil.performRot13(key);
    
    StringBuffer keyStrWDashes = new StringBuffer(key.length() + 6);
    for (int q = 0; q < key.length(); q++) {
      if (q > 0 && q % 5 == 0) {
    	  keyStrWDashes.append('-');
      }
	  keyStrWDashes.append(key.charAt(q));
    }
    
    return keyStrWDashes.toString();
  }
  
  private static final int ALPHA_NUM_BASE = 34;

    static int computePositiveHashCode(String key) {
	int hashCode = 0;
	char[] keyChars = key.toCharArray();
	for (int k = 0, m = keyChars.length; k < m; k++) {
	    hashCode = 31 * hashCode + keyChars[k];
	}
	hashCode = Math.abs(hashCode);
	return hashCode;
    }

    // replaces "0" with "Z" and "O" with "Y"
    static String replaceO0s(String key) {
	return key.replaceAll("0", "Z").replaceAll("O", "Y");
    }

}
