/*
 * Declares a LiveData<Boolean> subclass that adds no members.
 */
package com.fenravex.xgpstracker.utils

import androidx.lifecycle.LiveData

class MyGpsStatusDetector : LiveData<Boolean>()
