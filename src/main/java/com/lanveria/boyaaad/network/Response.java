package com.lanveria.boyaaad.network;

/**
 * What Request.parseResponse returns. JsonAuthRequest hands its data to the listener instead and
 * returns null, so nothing reads this yet.
 */
public class Response {
}
