// Stand-in for Firebase KTX (not served by any registry): only what the app calls.
package com.google.firebase.ktx

object Firebase
