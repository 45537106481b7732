/*
 * Event subtype that declares no members of its own.
 */
package com.dorbefen.locationmanager;

class SyncEvent extends Event {}
