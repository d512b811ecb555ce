/*
 * Describes one notification of a delivery package (title, message, timing values, severity, tags,
 * image, display settings and an optional custom jar), mapped to XML through JAXB annotations on
 * its getters. Identity rests on id alone: equals and hashCode look only at id, while compareTo
 * orders by id and then by each other serialized field in turn. clone gives a shallow copy of
 * every field, including the fromPrincipal flag that is not serialized.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.SizedImage;

import java.text.MessageFormat;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

public class DeliveryPackageNotification extends ModelObject implements
		Comparable<DeliveryPackageNotification> {

	/**
	 * Sole key for equals and hashCode and the first key for compareTo; it also names the image
	 * file in calculateNotificationImagePath.
	 */
	private long id;
	private String title;
	private long createdOn;
	private long showAfter;
	private long validUntil;
	private String message;
	private DeliveryPackageNotificationSeverity severity;
	private String link;
	private SortedSet<String> tags;
	private SizedImage image;
	private boolean delayedDisplay;
	private DeliveryPackageNotificationDisplayInterval displayInterval;
	/**
	 * New instances start with WORKSPACE until setScope is called.
	 */
	private DeliveryPackageNotificationScope scope = DeliveryPackageNotificationScope.WORKSPACE;
	private boolean fromPrincipal = false;
	private DeliveryPackageNotificationCustomJar customJar;
	
	@XmlAttribute(name = "id")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@XmlAttribute(name = "show-after")
	public long getShowAfter() {
		return showAfter;
	}

	public void setShowAfter(long showAfter) {
		this.showAfter = showAfter;
	}

	@XmlAttribute(name = "valid-until")
	public long getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(long validUntil) {
		this.validUntil = validUntil;
	}

	@XmlElement(name = "message")
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@XmlAttribute(name = "severity")
	public DeliveryPackageNotificationSeverity getSeverity() {
		return severity;
	}

	public void setSeverity(
			DeliveryPackageNotificationSeverity severity) {
		this.severity = severity;
	}

	@XmlElement(name = "link")
	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	@XmlAttribute(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlAttribute(name = "createdOn")
	public long getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(long createdOn) {
		this.createdOn = createdOn;
	}

	@XmlElementWrapper(name = "tags")
	@XmlElement(name = "tag")
	public SortedSet<String> getTags() {
		return tags;
	}

	public void setTags(SortedSet<String> tags) {
		this.tags = tags;
	}

	public boolean hasTags()
	{
		return tags != null;
	}
	
	@XmlElement(name = "image")
	public SizedImage getImage() {
		return image;
	}

	public void setImage(SizedImage image) {
		this.image = image;
	}
	
	@XmlAttribute(name = "delayed-display")
	public boolean isDelayedDisplay() {
		return delayedDisplay;
	}

	public void setDelayedDisplay(boolean delayedDisplay) {
		this.delayedDisplay = delayedDisplay;
	}
	
	@XmlElement(name = "display-interval")
	public DeliveryPackageNotificationDisplayInterval getDisplayInterval() {
		return displayInterval;
	}
	
	public void setDisplayInterval(DeliveryPackageNotificationDisplayInterval displayInterval) {
		this.displayInterval = displayInterval;
	}
	
	/**
	 * The id is turned into a string first because MessageFormat would apply locale digit grouping
	 * to a numeric argument; for example, id 1234 gives "images/notification-1234.png" rather than
	 * "images/notification-1,234.png".
	 */
	public String calculateNotificationImagePath()
	{
		String path = MessageFormat.format(
				"images/notification-{0}.png", new Long( id ).toString() );
		return path;
	}

	@XmlAttribute(name = "scope")
	public DeliveryPackageNotificationScope getScope() {
		return scope;
	}

	public void setScope(DeliveryPackageNotificationScope scope) {
		this.scope = scope;
	}

	@XmlElement(name = "custom-jar")
	public DeliveryPackageNotificationCustomJar getCustomJar() {
		return customJar;
	}

	public void setCustomJar(DeliveryPackageNotificationCustomJar customJar)
	{
		this.customJar = customJar;
	}

	public boolean hasCustomJar() 
	{
		return customJar != null;
	}
	
	/**
	 * The long product is truncated to its low 32 bits; it depends only on id, like equals, so
	 * equal notifications share a hash.
	 */
	@Override
	public int hashCode() {
		return (int)( 31 * id );
	}

	@XmlTransient
	public boolean isFromPrincipal() {
		return fromPrincipal;
	}

	public void setFromPrincipal(boolean fromPrincipal) {
		this.fromPrincipal = fromPrincipal;
	}

	@Override
	public boolean equals(Object other) {
		if( this == other )
			return true;
		if( other == null )
			return false;
		// getClass is compared rather than using instanceof, so a subclass instance never equals a
		// plain DeliveryPackageNotification.
		if( getClass() != other.getClass() )
			return false;
		DeliveryPackageNotification otherNtfn = (DeliveryPackageNotification) other;
		
		if( id == otherNtfn.id )
			return true;
		else
			return false;
	}
	
	/**
	 * A null argument throws NullPointerException. Ties on id are broken by createdOn, title,
	 * message, link, showAfter, validUntil, tags, image, severity, delayedDisplay,
	 * displayInterval, scope and customJar, in that order, and the first nonzero comparison
	 * decides.
	 */
	@Override
	public int compareTo(final DeliveryPackageNotification o) {
		if( o == null )
			throw new NullPointerException();
		
		if( this == o )
			return 0;

		int result = 0;
		
		result = new Long( id ).compareTo( o.id );
		if( result != 0 )
			return result;
		
		result = CompareUtil.nullSafeCompare( createdOn, o.createdOn );
		if( result != 0 )
			return result;

		result = CompareUtil.nullSafeCompare( title, o.title );
		if( result != 0 )
			return result;

		result = CompareUtil.nullSafeCompare( message, o.message );
		if( result != 0 )
			return result;

		result = CompareUtil.nullSafeCompare( link, o.link );
		if( result != 0 )
			return result;

		result = CompareUtil.nullSafeCompare( showAfter, o.showAfter );
		if( result != 0 )
			return result;

		result = CompareUtil.nullSafeCompare( validUntil, o.validUntil );
		if( result != 0 )
			return result;

		result = CompareUtil.nullSafeCompare( tags, o.tags );
		if( result != 0 )
			return result;

		result = CompareUtil.nullSafeCompare( image, o.image );
		if( result != 0 )
			return result;

		result = CompareUtil.nullSafeCompare( severity, o.severity );
		if( result != 0 )
			return result;

		result = CompareUtil.nullSafeCompare( delayedDisplay, o.delayedDisplay );
		if( result != 0 )
			return result;

		result = CompareUtil.nullSafeCompare( displayInterval, o.displayInterval );
		if( result != 0 )
			return result;

		result = CompareUtil.nullSafeCompare( scope, o.scope );
		if( result != 0 )
			return result;

		result = CompareUtil.nullSafeCompare( customJar, o.customJar );
		if( result != 0 )
			return result;
		
		// Every field compared equal by this point, so result is 0.
		return result;
	}

	/**
	 * Shallow copy: tags, image, displayInterval and customJar are passed over as the same
	 * references, so the returned object shares this one's tags set, for example. It declares no
	 * checked exception and returns the concrete type.
	 */
	@Override
	public DeliveryPackageNotification clone()
	{
		DeliveryPackageNotification result = new DeliveryPackageNotification();
		result.setCreatedOn( getCreatedOn() );
		result.setDelayedDisplay( isDelayedDisplay() );
		result.setDisplayInterval( getDisplayInterval() );
		result.setId( getId() );
		result.setImage( getImage() );
		result.setLink( getLink() );
		result.setMessage( getMessage() );
		result.setScope( getScope() );
		result.setSeverity( getSeverity() );
		result.setShowAfter( getShowAfter() );
		result.setTags( getTags() );
		result.setTitle( getTitle() );
		result.setValidUntil( getValidUntil() );
		result.setCustomJar( getCustomJar() );
		result.setFromPrincipal( isFromPrincipal() );
		return result;
	}
}
