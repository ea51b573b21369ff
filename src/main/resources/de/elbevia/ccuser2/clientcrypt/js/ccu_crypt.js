/*
 * CcUser2 client side encryption.
 *
 * ccu_encrypt(text, modulus, exp) encrypts a text (e.g. a password) with the RSA public key of the
 * session, given as hexadecimal modulus and exponent (the "crypt" object of the session:
 * crypt.modulus, crypt.exp). The UTF-8 bytes of the marker "\t$xQ" and the text are padded after
 * PKCS#1 v1.5 and encrypted; the result is Base64 encoded and starts with the marker "\t$wQ".
 * With a 2048 bit key (the default) the text may have up to 241 UTF-8 bytes.
 */
function ccu_encrypt(text, modulus, exp) {
	var n = BigInt("0x" + modulus);
	var e = BigInt("0x" + exp);
	var k = Math.ceil(n.toString(16).length / 2);
	var m = new TextEncoder().encode("\t$xQ" + text);
	if (m.length > k - 11) {
		throw new Error("ccu_encrypt: text too long");
	}
	// 0x00 0x02, at least 8 random non-zero bytes, 0x00, message
	var ps = new Uint8Array(k - 3 - m.length);
	var b = new Uint8Array(1);
	crypto.getRandomValues(ps);
	var h = "0002";
	var i;
	for (i = 0; i < ps.length; i++) {
		while (ps[i] === 0) {
			crypto.getRandomValues(b);
			ps[i] = b[0];
		}
		h += (ps[i] + 0x100).toString(16).substring(1);
	}
	h += "00";
	for (i = 0; i < m.length; i++) {
		h += (m[i] + 0x100).toString(16).substring(1);
	}
	var c = ccu_modPow(BigInt("0x" + h), e, n).toString(16);
	while (c.length < 2 * k) {
		c = "0" + c;
	}
	var s = "";
	for (i = 0; i < c.length; i += 2) {
		s += String.fromCharCode(parseInt(c.substring(i, i + 2), 16));
	}
	return "\t$wQ" + btoa(s);
}

function ccu_modPow(base, exp, mod) {
	var r = BigInt(1);
	base = base % mod;
	while (exp > BigInt(0)) {
		if (exp % BigInt(2) === BigInt(1)) {
			r = (r * base) % mod;
		}
		base = (base * base) % mod;
		exp = exp / BigInt(2);
	}
	return r;
}
