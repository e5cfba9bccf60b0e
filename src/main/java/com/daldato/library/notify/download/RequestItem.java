package com.daldato.library.notify.download;

/**
 * One further file of a download request.
 */
public class RequestItem {
}
