package com.vv.nepalisong.model;

/**
 * Response type of an endpoint in ApiService that this program does not call.
 */
public class Favourite {
}
