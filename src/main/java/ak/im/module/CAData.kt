package ak.im.module

/**
 * The user's certificate (CA) data on the certificate screen; the screen holds none yet.
 */
class CAData
