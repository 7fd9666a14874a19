/*
 * Declares an empty subclass of TypeToken fixed to the type ArrayList<String>.
 */
package co.valmera.app.ui.common.offline.player

import com.google.gson.reflect.TypeToken
import java.util.ArrayList

class PackageListType : TypeToken<ArrayList<String>>()
