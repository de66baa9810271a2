/*
 * Checked exception carrying the unresolved alias or url as its message.
 */
package com.dordano;

class AssetNotFound extends Exception {
	public AssetNotFound(String alias) {
		super(alias);
	}
}
