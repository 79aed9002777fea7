package com.nimbusds.ldapsync;

import com.unboundid.ldap.sdk.DN;

/**
 * Synchronisation task event for attribute value transformation.
 */
public class TransformAttributeValueEvent extends SyncTaskEvent {

    /**
     * DN of the entry whose attribute value was transformed. It is stored as given, so null is not
     * rejected here.
     */
    private final DN sourceDN;

    /**
     * The value before the transform. Together with the transformed value below, it lets listeners
     * report both sides of the change.
     */
    private final String originalAttributeValue;

    private final String transformedAttributeValue;


    /**
     * Creates a new attribute value transform event.
     *
     * @param source                     The source sync task.
     * @param message                    The message.
     * @param sourceDN                   The source entry DN.
     * @param originalAttributeValue     The original attribute value.
     * @param transformedAttributeValue  The transformed attribute value.
     */
    public TransformAttributeValueEvent(final SyncTask source, final String message, final DN sourceDN,
				 final String originalAttributeValue, final String transformedAttributeValue) {

	// The task and message are handled by the base event, which also supplies the timestamp read
	// by listeners.
	super(source, message);

	this.sourceDN = sourceDN;

	this.originalAttributeValue = originalAttributeValue;

	this.transformedAttributeValue = transformedAttributeValue;
    }


    /**
     * Gets the source DN.
     *
     * @return The source DN.
     */
    public DN getSourceDN() {

	return sourceDN;
    }


    /**
     * Gets the original attribute value.
     *
     * @return The original attribute value.
     */
    public String getOriginalAttributeValue() {

	return originalAttributeValue;
    }


    /**
     * Gets the transformed attribute value.
     *
     * @return The transformed attribute value.
     */
    public String getTransformedAttributeValue() {

	return transformedAttributeValue;
    }
}
