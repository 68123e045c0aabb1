package com.solrevex.git.jgit;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * A map whose values are taken from suppliers each time it is read, e.g. for HTTP headers that
 * carry a token which changes over time.
 *
 * @param <K>
 * 		the key type
 * @param <V>
 * 		the value type
 */
class SupplierMap<K, V> extends AbstractMap<K, V> {

	private final Map<K, Supplier<V>> suppliers = new LinkedHashMap<>();

	/**
	 * Puts the supplier of the value for the given key.
	 *
	 * @param key
	 * 		the key
	 * @param supplier
	 * 		the supplier of the value
	 */
	void put(K key, Supplier<V> supplier) {
		suppliers.put(key, supplier);
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return suppliers.entrySet().stream()
				.map(e -> new SimpleImmutableEntry<>(e.getKey(), e.getValue().get()))
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}
}
