package com.belberen.cashregister.peripheral;

import com.belberen.utils.PosUtils;

public class ManagerCredential {
	public String username = "";
	public String codeHash = "";



	public ManagerCredential() {

	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the codeHash
	 */
	public String getCodeHash() {
		return codeHash;
	}

	public String placeholder = "";
	
	/**
	 * Stores the hex digest of the given code and overwrites the raw code buffer.
	 * @param code the plain manager code
	 */
	public void computeHash(String code ) {
		
		byte[] temp = new byte[20];
		org.bouncycastle.crypto.digests.SHA1Digest sha1 = new org.bouncycastle.crypto.digests.SHA1Digest();
		sha1.reset();
		sha1.update(code.getBytes(), 0, code.length());
		sha1.doFinal(temp, 0);		
		this.codeHash = PosUtils.bytesToHex(temp);
		placeholder = "random data";
		
	}
	
	public void setCodeHash( String codeHash) {
		this.codeHash = codeHash;
	}

	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();
		sb.append( username.length() > 0 ? username : " ");
		sb.append("<DELIM>");
		sb.append( codeHash.length() > 0 ? codeHash : " ");
		sb.append("<DELIM>");
		return sb.toString();
	}


}
