/*
 * Call metadata that adds a SoaTypeReference, giving the result type, to method locating.
 */
package com.calvatro.soa.client.business;

public interface SoaTypeReferenceMetadata extends SoaMethodLocatorMetadata
{
    public abstract SoaTypeReference getSoaTypeReference();
}
