package com.privavik.subscriptionmgmt.core;

public class ProductInfo {

	private static ProductInfo MYECLIPSE_STD = new ProductInfo("MyEcl", 2, 7, "MY",
            "MyEclipse Standard",IDEPlatformInfo.ECLIPSE2);
	private static ProductInfo MYECLIPSE_PRO = new ProductInfo("MyPro", 3, 0, "MP",
			"MyEclipse Professional" ,IDEPlatformInfo.ECLIPSE3);
	private static ProductInfo MYECLIPSE_BLUE = new ProductInfo("MyBlu", 3, 0, "MB",
			"MyEclipse Blue" ,IDEPlatformInfo.ECLIPSE3);
	private static ProductInfo MYECLIPSE_SPRING = new ProductInfo("MySky", 3, 0, "MS",
			"MyEclipse Spring" ,IDEPlatformInfo.ECLIPSE3);			
	private static ProductInfo MYECLIPSE_BLING = new ProductInfo("MyBSp", 3, 0, "BS",
		"MyEclipse Bling" ,IDEPlatformInfo.ECLIPSE3);	
    private static ProductInfo MYECLIPSE_PRO_SECURE = new ProductInfo("SePro", 3, 0, "SP",
        "MyEclipse Professional Secure" ,IDEPlatformInfo.ECLIPSE3);
    private static ProductInfo MYECLIPSE_BLUE_SECURE = new ProductInfo("SeBlu", 3, 0, "SB",
        "MyEclipse Blue Secure" ,IDEPlatformInfo.ECLIPSE3);
    private static ProductInfo MYECLIPSE_BLING_SECURE = new ProductInfo("SeBli", 3, 0, "SL",
        "MyEclipse Bling Secure" ,IDEPlatformInfo.ECLIPSE3);	
    private static ProductInfo MYECLIPSE_SPRING_SECURE = new ProductInfo("SeSpr", 3, 0, "SS",
    "MyEclipse Spring Secure" ,IDEPlatformInfo.ECLIPSE3);

    
	private static ProductInfo MOBIONE1 = new ProductInfo("Mobi1", 1, 0, "M1",
			"MobiOne Studio 1" ,IDEPlatformInfo.MOBIONE);
	private static ProductInfo MOBIONE2 = new ProductInfo("Mobi2", 2, 0, "M2",
			"MobiOne Studio 2" ,IDEPlatformInfo.MOBIONE);

	public static final ProductInfo[] ALL_PRODUCTS = new ProductInfo[] {MYECLIPSE_STD, 
        MYECLIPSE_PRO, MYECLIPSE_BLUE, MYECLIPSE_SPRING, MYECLIPSE_BLING, 
        MYECLIPSE_PRO_SECURE, MYECLIPSE_BLUE_SECURE, MYECLIPSE_BLING_SECURE,
        MYECLIPSE_SPRING_SECURE, MOBIONE1, MOBIONE2};
	
	private String baseName;
	private String fullName;
	private String displayName;
	private int majorVersion;
	private int minorVersion;
	private String productCode;
	private IDEPlatformInfo idePlatformInfo;

	public static ProductInfo getMyEclpseStdProductInfo(){
	    return MYECLIPSE_STD;
	}

	public static ProductInfo getMyEclpseProProductInfo(){
		return MYECLIPSE_PRO;
	}
	public static ProductInfo getMyEclpseBlueProductInfo(){
		return MYECLIPSE_BLUE;
	}
	public static ProductInfo getMyEclpseSpringProductInfo(){
		return MYECLIPSE_SPRING;
	}
	public static ProductInfo getMyEclpseBlueSpringProductInfo(){
		return MYECLIPSE_BLING;
	}	
	public static ProductInfo getMobiOneProductInfo(int productNumber){
		switch(productNumber){
			case 1: return MOBIONE1;
			case 2: return MOBIONE2;
		}
		return null;
	}
	
	public static ProductInfo findByModelNumber(String productCode) {
		ProductInfo match = null;
		for (int i = 0; i < ALL_PRODUCTS.length; i++) {
			if (ALL_PRODUCTS[i].getProductCode().equals(productCode)) {
				match = ALL_PRODUCTS[i];
				break;
			}
		}
		
		return match;
	}	
	
	public ProductInfo(String baseName, int majorVersion, int minorVersion,
			String productCode, String displayName, IDEPlatformInfo idePlatformInfo) {
		super();
		this.baseName = baseName;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.displayName = displayName;
		this.productCode = productCode;
		this.idePlatformInfo = idePlatformInfo;
		this.fullName = this.baseName + " (" + this.majorVersion + "." + this.minorVersion + ")" + " for " + this.idePlatformInfo.getFullName();

	}

	public ProductInfo(ProductInfo productInfo) {
		this(productInfo.getBaseName(),productInfo.getMajorVersion(), productInfo.getMinorVersion(),productInfo.getProductCode(),
				productInfo.getDisplayName(), productInfo.getIdePlatformInfo());
	}	
	

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }
    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

	public String getDisplayName() {
		return displayName;
	}

	public String getFullName() {
		return fullName;
	}

	public boolean equals(Object obj) {
		return false;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public String getBaseName() {
		return baseName;
	}

	public IDEPlatformInfo getIDEPlatformInfo() {
		return idePlatformInfo;
	}

	public IDEPlatformInfo getIdePlatformInfo() {
		return idePlatformInfo;
	}

	public String getProductCode() {
		return productCode;
	}
}
