/*
 * Declares another empty subclass of a_2 fixed to ArrayList<String>.
 */
package co.valmera.app.ui.common.offline.player

import ht.a_2
import java.util.ArrayList

class OnlinePackageListType : a_2<ArrayList<String>>()
