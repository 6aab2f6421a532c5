/*
 * An interface with no members; implementing it requires nothing.
 */
package com.norbenor.live.utilities

interface HotLineSearchListener
