/*
 * Marker for the framework's data objects that go over the wire (DataFromClient); it only makes
 * them java.io.Serializable.
 */
package com.selsatec.epc.common.util;

import java.io.Serializable;

public interface ESerializable extends Serializable
{
}
