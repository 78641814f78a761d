import manager.ZeniusManager
import provider.InitProvider

// One sync run: read the configuration, decrypt its credentials, then write the CMDB.
fun main() {
    val initProvider = InitProvider()
    // The manager gets the config only after its credentials are decrypted.
    val config = initProvider.standardPBEStringEncryptor(initProvider.initProcessor())
    ZeniusManager(config).emsExecute()
}
