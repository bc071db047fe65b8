/*
 * A map that keeps its entries in insertion order (the gift lists show gifts in the order the
 * server sent them).
 */
package com.selsatec.epc.common.util;

import java.util.LinkedHashMap;

public class MapNoHash<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 2183302155212476121L;
}
