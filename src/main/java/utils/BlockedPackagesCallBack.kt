package utils

/**
 * A BlockedPackagesChecker.Callback for screens that only need the check to run: by default it
 * does nothing with the blocked packages found.
 */
interface BlockedPackagesCallBack : BlockedPackagesChecker.Callback {
    override fun onHarmfulPackages(harmfulPackageNames: List<String>) {}
}
