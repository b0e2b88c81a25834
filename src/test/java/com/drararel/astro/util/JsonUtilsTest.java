/*
 * Checks JsonUtils' comment-list parser, its result parser and its url test against fixed inputs.
 */
package com.drararel.astro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

	/** The comment, result and url parsers keep to their rules. */
	@Test
	public void parsers() {
		ArrayList<HashMap<String, String>> list = JsonUtils.parseCommends("{\"data\":["
				+ "{\"content\":\"a\",\"ctime\":\"1\",\"user\":{\"profile_image\":\"http://p/1.jpg\",\"username\":\"u1\"}},"
				+ "{\"content\":\"b\",\"ctime\":\"2\"},"
				+ "{\"content\":\"c\",\"user\":{\"profile_image\":\"\",\"username\":\"u3\"}}]}");
		// The entry without a "user" object ("b") is dropped, so of three entries two remain and
		// index 1 is the third one, "u3".
		assertEquals(2, list.size());
		assertEquals("a", list.get(0).get("content"));
		assertEquals("http://p/1.jpg", list.get(0).get("profile_image"));
		assertEquals("u3", list.get(1).get("username"));
		// An empty profile_image comes back replaced by a value starting with "default".
		assertTrue(list.get(1).get("profile_image").startsWith("default"));
		// Text that is not JSON gives an empty list rather than an exception.
		assertTrue(JsonUtils.parseCommends("not json").isEmpty());

		HashMap<String, String> result = JsonUtils.parseCommendResult("{\"result\":1,\"count\":12}");
		assertEquals("1", result.get("result"));
		assertEquals("12", result.get("count"));
		// Numbers come back as strings, and a key absent from the JSON is absent from the map too.
		assertFalse(JsonUtils.parseCommendResult("{\"result\":0}").containsKey("count"));
		assertTrue(JsonUtils.parseCommendResult("").isEmpty());

		// Only http and https urls pass; another scheme or no scheme at all fails.
		assertTrue(JsonUtils.isContains("http://www.shop.example/item/1.html"));
		assertTrue(JsonUtils.isContains("https://www.shop.example/"));
		assertFalse(JsonUtils.isContains("ftp://www.shop.example/"));
		assertFalse(JsonUtils.isContains("www.shop.example/item/1.html"));
	}
}
