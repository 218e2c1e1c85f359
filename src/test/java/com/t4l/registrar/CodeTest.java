package com.t4l.registrar;

import static org.junit.Assert.*;

import org.junit.Test;

public class CodeTest {

	/** Made-up or empty codes must not unlock the program. */
	@Test
	public void inventedCodesAreRefused() {
		// A non-null result means the code is refused.
		assertNotNull(Code.checkCode("Frames", 3, "ABCDEF-GHIJKL-MNOPQR"));
		assertNotNull(Code.checkCode("Frames", 3, "000000-000000-000000"));
		assertNotNull(Code.checkCode("Frames", 3, ""));
	}
}
