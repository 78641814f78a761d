/*
 * Loads the YAML configuration file into a ConfigVO and decrypts the connection credentials.
 * initProcessor checks the file exists, parses it into an ordered raw map, then converts the
 * connection, query, service and data sections one by one through a Jackson mapper.
 * standardPBEStringEncryptor is a separate step callers apply to that result afterwards. A missing
 * file throws FileNotFoundException, and a bad connection, query or service section throws
 * ExceptionInInitializerError, stopping startup.
 */
package provider

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule

import constants.Constants

import java.io.File
import java.io.FileNotFoundException
import java.util.LinkedHashMap
import java.util.LinkedHashSet

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import org.slf4j.LoggerFactory

import vo.ConfigVO
import vo.ConnectionVO
import vo.QueryVO
import vo.ServiceMappingVO

class InitProvider {
    private val logger = LoggerFactory.getLogger(javaClass)
    /**
     * KotlinModule lets Jackson build Kotlin classes through their constructors, and
     * JavaTimeModule handles java.time values.
     */
    private val mapper: ObjectMapper = ObjectMapper().registerModules(KotlinModule(), JavaTimeModule())

    init {
        // YAML keys that a VO does not declare are ignored rather than failing conversion.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    }

    fun initProcessor(): ConfigVO {
        val configFile = getReadFile()
        return getYmlToVo(configFile)
    }

    /**
     * Overwrites the itsm and ems usernames and passwords in place with their decrypted forms and
     * returns the same object; a null itsm or ems throws through !!.
     */
    fun standardPBEStringEncryptor(config: ConfigVO): ConfigVO {
        val encryptor = StandardPBEStringEncryptor().apply {
            setAlgorithm(Constants.Encryptor.ALGORITHM.value)
            setPassword(Constants.Encryptor.KEY.value)
        }
        config.itsm!!.username = encryptor.decrypt(config.itsm!!.username)
        config.itsm!!.password = encryptor.decrypt(config.itsm!!.password)
        config.ems!!.username = encryptor.decrypt(config.ems!!.username)
        config.ems!!.password = encryptor.decrypt(config.ems!!.password)
        return config
    }

    private fun getYmlToVo(configFile: File): ConfigVO {
        logger.debug("Converter Map to ConfigVO")
        val ymlMap = getYmlFileToMap(configFile)
        val connections = getConnections(ymlMap)
        // Connections are looked up by type name, so a config without one of them leaves that
        // field null.
        return ConfigVO(
                itsm = connections[Constants.ConnectionType.ITSM.value],
                ems = connections[Constants.ConnectionType.EMS.value],
                query = getQuery(ymlMap),
                services = getServices(ymlMap),
                data = getServiceMapping(ymlMap)
        )
    }

    private fun getServiceMapping(ymlMap: LinkedHashMap<String, Any>): LinkedHashMap<String, ServiceMappingVO> {
        // Unlike the other sections, a conversion failure here is not caught and surfaces as
        // Jackson's IllegalArgumentException.
        return mapper.convertValue(ymlMap["data"], object : TypeReference<LinkedHashMap<String, ServiceMappingVO>>() {})
    }

    private fun getQuery(ymlMap: LinkedHashMap<String, Any>): QueryVO {
        logger.debug("Converter Map[query]")
        var queryVO: QueryVO? = null
        try {
            queryVO = mapper.convertValue(ymlMap["query"], QueryVO::class.java)
        } catch (e: Exception) {
            logger.error(Constants.ERROR.CONFIG_CONVERTER_QUERY.msg)
            throw ExceptionInInitializerError(Constants.ERROR.CONFIG_CONVERTER_QUERY.msg)
        }
        // A missing query section makes convertValue return null, which !! turns into a
        // NullPointerException outside the try.
        return queryVO!!
    }

    private fun getYmlFileToMap(configFile: File): LinkedHashMap<String, Any> {
        logger.debug("Converter [${configFile.name}] file to Map")
        // This YAML-backed mapper is used only to parse the file; all section conversion goes
        // through mapper.
        val ymlMapper = ObjectMapper(YAMLFactory()).apply {
            disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        }
        // Requesting a LinkedHashMap keeps the top-level keys in file order.
        return ymlMapper.readValue(configFile, object : TypeReference<LinkedHashMap<String, Any>>() {})
    }

    private fun getServices(ymlMap: LinkedHashMap<String, Any>): Set<String> {
        logger.debug("Converter Map[service]")
        val services = LinkedHashSet<String>()
        try {
            // Listed order is kept and repeats are dropped, so [a, b, a] gives a, b; a missing
            // section fails inside the try and becomes the same error.
            services.addAll(mapper.convertValue(ymlMap["service"], object : TypeReference<LinkedHashSet<String>>() {}))
        } catch (e: Exception) {
            logger.error(Constants.ERROR.CONFIG_SERVICE_NOT_FOUND.msg)
            throw ExceptionInInitializerError(Constants.ERROR.CONFIG_SERVICE_NOT_FOUND.msg)
        }
        return services.toSet()
    }

    private fun getConnections(ymlMap: LinkedHashMap<String, Any>): Map<String, ConnectionVO> {
        logger.debug("Converter Map[connection]")
        val connections = LinkedHashMap<String, ConnectionVO>()
        try {
            val connectionMap = mapper.convertValue(ymlMap["connection"], object : TypeReference<LinkedHashMap<String, Any>>() {})
            // Each entry becomes its own ConnectionVO, keyed by its YAML name, which getYmlToVo
            // later looks up.
            for ((key, value) in connectionMap) {
                connections[key] = mapper.convertValue(value, ConnectionVO::class.java)
            }
        } catch (e: Exception) {
            logger.error(Constants.ERROR.CONFIG_CONVERTER_CONNECTION.msg)
            throw ExceptionInInitializerError(Constants.ERROR.CONFIG_CONVERTER_CONNECTION.msg)
        }
        return connections.toMap()
    }

    private fun getReadFile(): File {
        logger.debug("Read [configuration.yml] file")
        // A relative path resolves against the process working directory.
        val file = File(Constants.CONFIG_FILE)
        // Only existence is checked here; an unreadable or malformed file fails later, in
        // getYmlFileToMap.
        if (!file.exists()) {
            logger.error(Constants.ERROR.CONFIG_FILE_NOT_FOUND.msg)
            throw FileNotFoundException(Constants.ERROR.CONFIG_FILE_NOT_FOUND.msg)
        }
        return file
    }

}
