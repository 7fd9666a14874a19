/*
 * Declares an empty subclass of a_2 fixed to the type ArrayList<String>.
 */
package co.valmera.app.ui.common.offline.player

import ht.a_2
import java.util.ArrayList

class PackageListType : a_2<ArrayList<String>>()
