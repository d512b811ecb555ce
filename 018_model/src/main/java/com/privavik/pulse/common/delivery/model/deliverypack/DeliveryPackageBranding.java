/*
 * Holds the branding of a delivery package (titles, description, version, sized images and a
 * sorted string parameter map) and maps it to the XML element "branding" through its getter
 * annotations. The parent package link drives two behaviours: getTitle falls back to the primary
 * pack's branding when no own title is stored, and getStream reads image bytes through the
 * parent's content provider, so setParent must be called before either is used. The short title is
 * either stored or, when the calculate flag is present, derived from the title. Images are looked
 * up by size, and getLargestIcon scans the sizes from the last ImageSize constant to the first.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IImagesSource;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.SizedImage;
import com.privavik.pulse.common.delivery.model.WebAddressReserved;
import com.privavik.pulse.common.delivery.model.adapters.ParameterXmlAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name="branding")
public class DeliveryPackageBranding extends ModelObject implements IImagesSource {

    private String title;
    private String shortTitle;
    /**
     * Only whether this is null matters: any non-null value makes getActiveShortTitle derive the
     * short title from the title.
     */
    private FlagValue calculateShortTitle;
    private String description;
    private String version;
    /**
     * Read only through its getter and hasCalculateVersion; nothing in this class computes a
     * version from it.
     */
    private FlagValue calculateVersion;
    private SortedSet<SizedImage> images;
    private SortedMap<String, String> parameters;
    private DeliveryPackage parent;
    
    @XmlAttribute(name="title")
    public String getTitle() {
        // With no own title, the title of the primary pack's branding is used; parent must be set
        // here or this throws NullPointerException.
        if( title == null ) {
            if( parent.getPrimaryPackReference() != null ) {
                // That branding's getTitle can fall back again, so a chain of primary packs is
                // followed until one has a title.
                return parent.getPrimaryPackReference().getBranding().getTitle();
            }
        }
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @XmlAttribute(name="short")
    public String getShortTitle() {
        return shortTitle;
    }

    public void setShortTitle(String shortTitle) {
        this.shortTitle = shortTitle;
    }

    @XmlElement(name="calculate-short-title")
    public FlagValue getCalculateShortTitle() {
        return calculateShortTitle;
    }
    
    public void setCalculateShortTitle( FlagValue calculateShortTitle) {
        this.calculateShortTitle = calculateShortTitle;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @XmlElement
    public String getDescription() {
        return description;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @XmlAttribute
    public String getVersion() {
        return version;
    }

    @XmlElement(name="calculate-version")
    public FlagValue getCalculateVersion() {
        return calculateVersion;
    }
    
    public void setCalculateVersion(FlagValue calculateVersion) {
        this.calculateVersion = calculateVersion;
    }

    @Override
    @XmlElement(name="image")
    public SortedSet<SizedImage> getImages() {
        return images;
    }
    
    /**
     * After this, getImageIcon and getLargestIcon return null.
     */
    public void removeBrandingImages() {
        this.images = null;
    }

    public void setImages(SortedSet<SizedImage> images) {
        this.images = images;
    }

    @XmlJavaTypeAdapter(ParameterXmlAdapter.class)
    @XmlElement(name="parameters")
    public SortedMap<String, String> getParameters() {
        return parameters;
    }

    public void setParameters( SortedMap<String, String> parameters ) {
        this.parameters = parameters;
    }

    public void setParent(DeliveryPackage deliveryPackage) {
        this.parent = deliveryPackage;
    }
    
    @XmlTransient
    public DeliveryPackage getParent() {
        return parent;
    }
    
    @Override
    public InputStream getStream(SizedImage sizedImage) throws IOException {
        // The image path is resolved by the parent's content provider, so this needs a parent that
        // has one.
        return getParent().getContentProvider().getStream(sizedImage.getPath());
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Standard 31-multiplier combination, with null fields adding 0; the two flags are left
        // out, but since equals checks them too, equal objects still get equal hashes.
        result = prime * result
                + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((images == null) ? 0 : images.hashCode());
        result = prime * result
                + ((parameters == null) ? 0 : parameters.hashCode());
        result = prime * result
                + ((shortTitle == null) ? 0 : shortTitle.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof DeliveryPackageBranding))
            return false;
        DeliveryPackageBranding other = (DeliveryPackageBranding) obj;
        // Every value field, including both flags, must match; parent is not compared, so
        // brandings of different packages can be equal.
        if( !equalsWithNull( description, other.description )) {
            return false;
        }
        if( !equalsWithNull( images, other.images )) {
            return false;
        }
        if( !equalsWithNull( parameters, other.parameters )) {
            return false;
        }
        if( !equalsWithNull( shortTitle, other.shortTitle )) {
            return false;
        }
        if( !equalsWithNull( title, other.title)) {
            return false;
        }
        if( !equalsWithNull( version, other.version )) {
            return false;
        }
        if( !equalsWithNull( calculateShortTitle, other.calculateShortTitle )) {
            return false;
        }
        if( !equalsWithNull(calculateVersion, other.calculateVersion)) {
            return false;
        }
        return true;
    }
    
    /**
     * True when both are null, false when exactly one is null, otherwise the result of
     * o1.equals(o2).
     */
    private boolean equalsWithNull( Object o1, Object o2 ) {
        if( o1 == null ) {
            if( o2 == null ) {
                return true;
            } else {
                return false;
            }
        } else {
            if( o2 == null ) {
                return false;
            } else {
                return o1.equals( o2 );
            }
        }
    }

    /**
     * The map is created lazily as a TreeMap on first use, so a null map before any parameter is
     * set is the normal state.
     */
    public void setParameter( String key, String value ) {
        SortedMap<String, String> p = getParameters();
        if( p == null ) {
            p = new TreeMap<String, String>();
            setParameters(p);
        }
        p.put(key, value);
    }
    
    /**
     * Returns null both when no map exists and when the key is absent, so the two cases cannot be
     * told apart.
     */
    public String getParameter( String key ) {
        SortedMap<String, String> p = getParameters();
        if( p == null ) {
            return null;
        }
        return p.get(key);
    }

    /**
     * With the flag set, the result can be null when the title cannot be turned into a short
     * title; without it, a missing short title becomes "".
     */
    public String getActiveShortTitle() {
        if( calculateShortTitle != null ) {
            return calculateShortTitle();
        }
        return shortTitle == null ? "" : shortTitle;
    }
    
    
    /**
     * Spaces become hyphens, then the result is rejected (null) when reserved or when it holds any
     * character outside letters, digits, dot, underscore and hyphen. Example: "Sales Tools" gives
     * "Sales-Tools", while "Tools & More" gives "Tools-&-More", which fails the pattern, so null.
     * An empty title also yields null, and a null title throws.
     */
    public static String calculateShortTitle( String title ) {
        String hyphenated = title.replace(" ", "-");
        if( WebAddressReserved.isReserved(hyphenated ) ) {
            return null;
        }
        if( hyphenated.matches("[A-Za-z0-9\\._-]+") ) {
            return hyphenated;
        }
        return null;
    }
    
    public String calculateShortTitle() {
        // Uses the stored title field, not getTitle, so no fallback to the primary pack applies
        // and a null title throws here.
        return calculateShortTitle(title);
    }

    public boolean hasCalculateShortTitle() {
        return calculateShortTitle != null;
    }

    public boolean hasCalculateVersion() {
        return calculateVersion != null;
    }

    /**
     * Returns the first image in the set's order whose size is the same constant; null when no
     * images exist or none match.
     */
    public SizedImage getImageIcon( ImageSize size ) {
        if( images == null ) {
            return null;
        }
        if( images.isEmpty() ) {
            return null;
        }
        Iterator<SizedImage> i = images.iterator();
        while( i.hasNext() ) {
            SizedImage img = i.next();
            if( img.getSize() == size ) {
                return img;
            }
        }
        return null;
    }
    
    public SizedImage getLargestIcon() {
        if( images == null ) {
            return null;
        }
        if( images.isEmpty() ) {
            return null;
        }
        ImageSize[] sizeValues = ImageSize.values();
        // Walks from the last declared ImageSize constant back to the first and returns the image
        // for the first size that has one; the match is looked up twice.
        for( int i = sizeValues.length - 1; i >= 0; i -- ) {
            ImageSize size = sizeValues[i];
            if( getImageIcon(size) != null ) {
                return getImageIcon( size );
            }
        }
        return null;
    }
    
}
