/*
 * Declares an empty class with no members or behavior.
 */
package com.fenravex.xgpstracker.services

class MyVolumeReceiver
