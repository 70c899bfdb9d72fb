package com.dalmeria.inevent.helper;

/**
 * This class currently has no members.
 */
public class MediaController {
}
