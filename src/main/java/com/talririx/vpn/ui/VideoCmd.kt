/*
 * Declares an enum with exactly two commands: CONNECT and DISCONNECT.
 */
package com.talririx.vpn.ui

enum class VideoCmd { CONNECT, DISCONNECT }
