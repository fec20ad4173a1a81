/* Empty stand-in for the Qt libraries that Lasercore.initLasercore loads before the core; the
 * replacement core needs none of them. */
