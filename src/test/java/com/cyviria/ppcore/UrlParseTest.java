package com.cyviria.ppcore;

import static org.junit.Assert.*;

import org.junit.Test;

/** Url's parts, and its parsing edges. */
public class UrlParseTest {
	@Test
	public void parsesEveryPart() {
		Url u = new Url();
		assertTrue(u.parseUrl("rtsp://bob:s3cret@127.0.0.1:8554/live/ch1/?a=1&b#frag?x/y"));
		assertEquals("rtsp bob s3cret 127.0.0.1 8554 frag?x/y", u.Proto + " " + u.User + " " + u.Pass + " " + u.Host + " " + u.Port + " " + u.Comment);
		assertArrayEquals(new String[] {"live", "ch1"}, u.PathList);
		assertEquals("a=1 b=null", u.QueryList[0].Name + "=" + u.QueryList[0].Value + " " + u.QueryList[1].Name + "=" + u.QueryList[1].Value);
	}

	@Test
	public void parsingEdges() {
		Url u = new Url();
		assertFalse(u.parseUrl("127.0.0.1/a"));
		assertNull(u.Host);
		assertTrue(u.parseUrl("http://alice@localhost?u=/x/y"));
		assertEquals("alice null localhost 0 0 /x/y", u.User + " " + u.Pass + " " + u.Host + " " + u.Port + " " + u.PathList.length + " " + u.QueryList[0].Value);
		assertTrue(u.parseUrl("http://127.0.0.1:65535/?sig=YWJj=="));
		assertEquals("65535 YWJj==", u.Port + " " + u.QueryList[0].Value);
		u = new Url();
		u.parseUrl2("ignored/a/b?q=1#c");
		assertArrayEquals(new String[] {"a", "b"}, u.PathList);
		assertEquals("q 1 c null", u.QueryList[0].Name + " " + u.QueryList[0].Value + " " + u.Comment + " " + u.Host);
	}
}
