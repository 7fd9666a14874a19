/*
 * Declares another empty subclass of TypeToken fixed to ArrayList<String>.
 */
package co.valmera.app.ui.common.offline.player

import com.google.gson.reflect.TypeToken
import java.util.ArrayList

class OnlinePackageListType : TypeToken<ArrayList<String>>()
