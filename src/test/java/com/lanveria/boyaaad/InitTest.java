package com.lanveria.boyaaad;

import static org.junit.Assert.assertEquals;

import com.lanveria.boyaaad.admanager.AdDataManagement;

import org.junit.Test;

public class InitTest extends StubServerTest {

	@Test
	public void initFetchesEveryKindOfAd() throws Exception {
		AdDataManagement sdk = initSdk();
		assertEquals(4, sdk.getAppWallLIst().size());
		awaitEvent("POST ad/device/install");
		awaitEvent("POST app/report/user");
		System.out.println(events());
	}
}
