package org.lorlerix.config.utils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.lorlerix.agent.api.dispatch.UpdateType;
import org.lorlerix.utils.logger.LoggerConfigurationManager;

/**
 * Registry of every known configuration key with its default value. Each key goes into the list
 * that matches its value type, so the type a key is read with depends on the list it was added to.
 * Array and list keys may also carry a separator pattern, which is passed to PropertyDefinition
 * with the default. Raw PropertyDefinition constructors are used throughout, so the compiler does
 * not check that a default matches the list's type parameter.
 */
public class ConfigPropertyDefinitions {
    // ----------------- Declaration Of The Key And Values Types Lists  --------------------------
    private List<PropertyDefinition<String>> strings;
    private List<PropertyDefinition<Integer>> integers;
    private List<PropertyDefinition<Boolean>> booleans;
    /**
     * The element type is the raw List, so list-valued defaults are not checked for their element
     * type here.
     */
    private List<PropertyDefinition<List>> lists;
    private List<PropertyDefinition<String[]>> arrays;

    /**
     * GETTERS
     */
    public List<PropertyDefinition<String>> getStringTypesList() {
        return strings;
    }

    /**
     * Like the other getters, this returns the field itself rather than a copy. Any change a
     * caller makes to the returned LinkedList is seen by every later caller of this instance.
     */
    public List<PropertyDefinition<Integer>> getIntegerTypesList() {
        return integers;
    }

    public List<PropertyDefinition<Boolean>> getBooleanTypesList() {
        return booleans;
    }

    public List<PropertyDefinition<List>> getListTypesList() {
        return lists;
    }

    public List<PropertyDefinition<String[]>> getArrayTypesList() {
        return arrays;
    }

    /**
     * Plain key names, not PropertyDefinitions. Each entry repeats a boolean key that one of the
     * per-manager init methods registers with its default.
     */
    public List<String> getEnableResolutionFlags() {
        return enableResolutionFlags;
    }

    public List<String> getIgnoreSourceFilesFlags() {
        return ignoreSourceFilesFlags;
    }

    // ----------------- Declaration Of The Flag Key Lists  --------------------------

    private List<String> enableResolutionFlags;             // resolveDependencies flag keys
    private List<String> ignoreSourceFilesFlags;            // ignoreSourceFiles flag keys

    // ----------------- Declaration Of The Separators And Default Arrays --------------------------

    private static final String SEPARATORS_REGEX          = "[,;\\s]+";         // separators: commas (,), semicolons (;), white-spaces (\\s)
    /**
     * SEPARATORS_REGEX splits on any run of commas, semicolons and whitespace, so "a, b;c  d"
     * becomes a, b, c, d. This variant leaves whitespace alone, so "my dir;test" becomes "my dir"
     * and "test". With String.split, a leading separator gives an empty first item, for example
     * ",a" becomes "" and "a".
     */
    private static final String SEPARATORS_REGEX_NO_SPACE = "[,;]+";            // separators: commas (,), semicolons (;)

    /**
     * This is an instance field, not a static one, and the same zero-length array is handed to
     * every key that defaults to empty. Because it has no elements, sharing it cannot leak changes
     * between keys.
     */
    private final String[] EMPTY_STRING_ARRAY   = new String[0];
    /**
     * A single array instance is the default for both docker.includes and
     * docker.containerIncludes. Writing into its element would change the default of both keys. As
     * a regular expression, ".*.*" matches any name.
     */
    private final String[] ARRAY_GLOB_PATTERN   = new String[]{".*.*"};
    public static final String[] EXCLUSIONS_DEFAULT = {
            "**/*-source.*", "**/*-sources.*", "**/*.source.*", "**/*.sources.*",
            "**/*test.*", "**/*tests.*", "**/*javadoc.*", "**/*java-doc.**"
    };
    /**
     * This static array is the default for maven.ignoredScopes. Every instance of this class
     * receives the same array object, not a copy.
     */
    private static final String[] MVN_SCOPES_DEFAULT = {"provided", "test"};
    /**
     * The default for npm.ignoreDirectoryPatterns. It is split with the no-space separator, so a
     * user value can contain directory names with spaces.
     */
    private static final String[] NPM_DEFAULT_EXCLUDED = {"example", "examples", ".ws_bower", "test"};

    // ----------------- General Lists Declarations  --------------------------
    private List<String> getEmptyList() {
        // Each call returns a new mutable list, so keys that default to an empty list never share
        // one list object.
        return new LinkedList<>();
    }

    private List<String> getGlobPatternList() {
        // Collections.singletonList is immutable, so add or remove on this default throws
        // UnsupportedOperationException. Only artifactory.includes uses it.
        return Collections.singletonList(".*.*");
    }

    // ----------------- Constructor --------------------------
    public ConfigPropertyDefinitions() {
        // initialize all keys and values lists
        strings = new LinkedList<>();
        // All five typed lists must exist before any init method runs, because every init method
        // appends to them. Within each list, keys appear in the order the init methods are called
        // below, and then in the order each method adds them.
        integers = new LinkedList<>();
        booleans = new LinkedList<>();
        lists = new LinkedList<>();
        arrays = new LinkedList<>();

        // init all list
        initGlobal();
        // The two flag lists are created inside their own init methods. Their getters therefore
        // return null only if these calls are removed from the constructor.
        initEnableResolutionFlagsList();
        initIgnoreSourceFilesFlagsList();
        initAnt();
        initArtifactory();
        initBazel();
        initBower();
        initCargo();
        initCocoaPods();
        initDocker();
        initDotNet();
        initGo();
        initGradle();
        initHaskell();
        initHex();
        initHtml();
        initMaven();
        initNpm();
        initNuget();
        initPackageManager();
        initPaket();
        initPhp();
        initPub();
        initPython();
        initR();
        initRuby();
        initSbt();
        initScm();
        initServerLess();
        initOcaml();
    }

    /**
     * Keys that are not tied to a single package manager. A default of null and a default of ""
     * are kept as distinct values here, for example requesterEmail against productToken.
     */
    private void initGlobal() {
        // 1 - Core part //
        // --- default key and values
        integers.add(new PropertyDefinition("archiveExtractionDepth", 0)); // archive extractor key and value
        arrays.add(new PropertyDefinition("archiveIncludes", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); // archive includes key and value
        arrays.add(new PropertyDefinition("archiveExcludes", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); // archive excludes key and value
        booleans.add(new PropertyDefinition("archiveFastUnpack", false)); // quick unpack archives mechanism key and value
        booleans.add(new PropertyDefinition("checkPolicies", false)); // check policies key and value
        integers.add(new PropertyDefinition("connectionRetries", 1)); // connection retries key and value
        integers.add(new PropertyDefinition("connectionRetriesInterval", 3000)); // connection retries interval key and value
        booleans.add(new PropertyDefinition("dependenciesOnly", false)); // dependencies only key and value
        strings.add(new PropertyDefinition("d", "")); // d String

        booleans.add(new PropertyDefinition("forceUpdate", false)); // forceUpdate Boolean
        booleans.add(new PropertyDefinition("forceUpdate.failBuildOnPolicyViolation", false)); // forceUpdate.failBuildOnPolicyViolation Boolean
        booleans.add(new PropertyDefinition("forceCheckAllDependencies", false)); // forceCheckAllDependencies Boolean

        booleans.add(new PropertyDefinition("updateInventory", true)); // updateInventory Boolean
        strings.add(new PropertyDefinition("productToken", "")); // productToken String
        strings.add(new PropertyDefinition("productName", "")); // productName String
        strings.add(new PropertyDefinition("productVersion", "")); // productVersion String

        strings.add(new PropertyDefinition("projectToken", "")); // projectToken String
        strings.add(new PropertyDefinition("projectName", "")); // projectName String
        strings.add(new PropertyDefinition("projectVersion", "")); // projectVersion String

        booleans.add(new PropertyDefinition("partialSha1Match", false)); // partialSha1Match Boolean
        arrays.add(new PropertyDefinition("includes", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); // includes Array
        arrays.add(new PropertyDefinition("excludes", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); // excludes Array
        booleans.add(new PropertyDefinition("calculate.hints", false)); // calculate hints Boolean
        booleans.add(new PropertyDefinition("calculate.md5", false)); // calculate md5 Boolean

        // The default is null, not "", so any check for this key sees "unset" rather than an empty
        // string.
        strings.add(new PropertyDefinition("requesterEmail", null)); // requesterEmail String

        // The default comes from getEmptyList, which gives this key its own mutable empty list.
        lists.add(new PropertyDefinition("excludeDependenciesFromNodes", this.getEmptyList(), SEPARATORS_REGEX)); // excludeDependenciesFromNodes List
        booleans.add(new PropertyDefinition("generateProjectDetailsJson", false)); // generateProjectDetailsJson Boolean

        booleans.add(new PropertyDefinition("updateEmptyProject", true)); // updateEmptyProject Boolean
        booleans.add(new PropertyDefinition("case.sensitive.glob", false)); // case.sensitive.glob Boolean
        booleans.add(new PropertyDefinition("ignoreCertificateCheck", false)); // ignoreCertificateCheck Boolean
        booleans.add(new PropertyDefinition("offline", false)); // offline Boolean
        booleans.add(new PropertyDefinition("offline.zip", false)); // offline.zip Boolean
        booleans.add(new PropertyDefinition("offline.prettyJson", true)); // offline.prettyJson Boolean
        // The separator is a plain comma, so spaces stay inside items: "a b,c" becomes "a b" and
        // "c".
        lists.add(new PropertyDefinition("copyright.excludes", this.getEmptyList(), ",")); // copyright excludes List
        booleans.add(new PropertyDefinition("followSymbolicLinks", true)); // followSymbolicLinks Boolean

        booleans.add(new PropertyDefinition("showProgressBar", true)); // showProgressBar Boolean
        booleans.add(new PropertyDefinition("resolveAllDependencies", true)); // resolveAllDependencies Boolean
        strings.add(new PropertyDefinition("failErrorLevel", "DEFAULT")); // failErrorLevel String

        booleans.add(new PropertyDefinition("ignoreSourceFiles", false)); // ignoreSourceFiles
        booleans.add(new PropertyDefinition("projectPerFolder", false)); // projectPerFolder
        // A new one-element array holding "*", created per instance. It is not one of the shared
        // constant arrays.
        arrays.add(new PropertyDefinition("projectPerFolderIncludes", new String[]{"*"}, SEPARATORS_REGEX)); // projectPerFolderIncludes
        arrays.add(new PropertyDefinition("projectPerFolderExcludes", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); // projectPerFolderExcludes
        // The default is the string form of the UpdateType.OVERRIDE enum constant, so it follows
        // whatever toString returns for that constant.
        strings.add(new PropertyDefinition("updateType", UpdateType.OVERRIDE.toString())); // updateType
        strings.add(new PropertyDefinition("configFilePath", null)); // configFilePath
        booleans.add(new PropertyDefinition("scanPackageManager", false)); // scanPackageManager
        strings.add(new PropertyDefinition("lorleRixFolderPath", ".")); // lorleRixFolderPath
        strings.add(new PropertyDefinition("lorlerixConfiguration", null)); // lorlerixConfiguration , if needed

        booleans.add(new PropertyDefinition("sendLogsToWss", false)); // sendLogsToWss
        strings.add(new PropertyDefinition("scanComment", null)); // scanComment
        booleans.add(new PropertyDefinition("requireKnownSha1", true)); // requireKnownSha1
        booleans.add(new PropertyDefinition("overrideExistingSetup", false)); // overrideExistingSetup
        booleans.add(new PropertyDefinition("analyzeFrameworks", false)); // analyzeFrameworks
        strings.add(new PropertyDefinition("analyzeFrameworksReference", "analyzeFrameworks.txt")); // analyzeFrameworksReference
        booleans.add(new PropertyDefinition("generateScanReport", false)); // generateScanReport
        integers.add(new PropertyDefinition("scanReportTimeoutMinutes", 10)); // scanReportTimeoutMinutes
        strings.add(new PropertyDefinition("scanReportFilenameFormat", "project_with_timestamp")); // scanReportFilenameFormat
        strings.add(new PropertyDefinition("apiKey", null)); // apiKey
        strings.add(new PropertyDefinition("apiKeyFile", null)); // apiKeyFile

        strings.add(new PropertyDefinition("userKey", null)); // userKey
        strings.add(new PropertyDefinition("userKeyFile", null)); // userKeyFile
        strings.add(new PropertyDefinition("proxy.host", null)); // proxy host
        integers.add(new PropertyDefinition("proxy.port", 0)); // proxy port

        strings.add(new PropertyDefinition("proxy.user", null)); // proxy user
        strings.add(new PropertyDefinition("proxy.pass", null)); // proxy pass
        strings.add(new PropertyDefinition("log.level", "info")); // log level

        booleans.add(new PropertyDefinition("printCliErrors", false)); // printCliErrors
        booleans.add(new PropertyDefinition("quickMode", false)); // quickMode

        // user flags for no-config mode
        booleans.add(new PropertyDefinition("cmd.no.config", false)); // Only command line arguments will be used during the scan
        integers.add(new PropertyDefinition("wss.connectionTimeoutMinutes", 60)); // wss connection timeout minutes
        // The default is a fixed literal. It is replaced only when a configured value is supplied
        // for this key.
        strings.add(new PropertyDefinition("wss.url", "https://saas.example/agent")); // wss url

        strings.add(new PropertyDefinition("xModulePath", null)); // xModule path
        booleans.add(new PropertyDefinition("enableImpactAnalysis", false)); // True for enabling impact analysis
        booleans.add(new PropertyDefinition("multiModuleScan", false)); // True for enabling multiModuleScan analysis
        booleans.add(new PropertyDefinition("multiModule.aggregated", false)); // True for aggregation of multiModuleScan analysis results
        strings.add(new PropertyDefinition("multiModule.aggregatedFile", null)); // Aggregated multiModuleScan analysis results file


        strings.add(new PropertyDefinition("analyzeMultiModule", null)); // analyzeMultiModule
        strings.add(new PropertyDefinition("multiModule.tempDir", null)); // multiModule temp

        // Integer default 2.
        integers.add(new PropertyDefinition("viaAnalysysLevel", 2)); // analysysLevel
        strings.add(new PropertyDefinition("viaDebug", "")); // viaDebug

        strings.add(new PropertyDefinition("iaLanguage", null)); // iaLanguage
        // This uses the two-argument constructor, so no separator pattern is given for this list
        // key.
        lists.add(new PropertyDefinition("appPath", this.getEmptyList())); // appPath as list
        strings.add(new PropertyDefinition("projectDetails", "")); // projectDetails
        strings.add(new PropertyDefinition("xPaths", null)); // xPaths
        // A new zero-length array, separate from EMPTY_STRING_ARRAY. Both behave the same, since
        // neither has elements to change.
        arrays.add(new PropertyDefinition("analyzeMultiModuleExclusions", new String[]{}, SEPARATORS_REGEX)); // Project's Multi Module Excluded Modules
        strings.add(new PropertyDefinition("euaOffline", "")); // end user analytics offline mode
        strings.add(new PropertyDefinition("euaDep", "euaDep.json")); // dependencies json file path.
        strings.add(new PropertyDefinition("euaVul", "euaVul.json")); // vulnerabilities json file path.
        strings.add(new PropertyDefinition("euaRes", "euaRes.json")); // constraints json file path.
        // The default is null, not an empty array. Readers of this key get null when no value is
        // configured.
        arrays.add(new PropertyDefinition("analyzeMultiModulePackageManagers", null, SEPARATORS_REGEX)); // package managers for Multi Module analyze

        booleans.add(new PropertyDefinition("endpoint.enabled", false)); // True for enabling endpoint
        // "endpoint.port" is also added to strings below with a null default. Each typed list
        // keeps its own entry for the key.
        integers.add(new PropertyDefinition("endpoint.port", 443)); // https port
        strings.add(new PropertyDefinition("endpoint.certificate", null)); // certificate path
        // This is the same key name as the integer entry above, registered again in the string
        // list.
        strings.add(new PropertyDefinition("endpoint.port", null)); // endpoint port string
        booleans.add(new PropertyDefinition("endpoint.ssl", true)); // SSL on/off
        // The separator passed here is null, unlike the other array keys, which all pass a
        // pattern.
        arrays.add(new PropertyDefinition("acceptExtensionsList", EMPTY_STRING_ARRAY, null)); // Accept extension list
        // The file log level default is taken from LoggerConfigurationManager, not written out
        // here, so it changes with that constant.
        strings.add(new PropertyDefinition("log.files.level", LoggerConfigurationManager.LOGBACK_DEFAULT_LOG_LEVEL)); // Log file logging level
        // The units for this size are not stated here. The default is 10.
        integers.add(new PropertyDefinition("log.files.maxFileSize", 10)); // Log file max size
        integers.add(new PropertyDefinition("log.files.maxFilesCount", 3)); // Max log files
        strings.add(new PropertyDefinition("log.files.path", null)); // Log files path
        lists.add(new PropertyDefinition("keepTempFolders", this.getEmptyList(), SEPARATORS_REGEX)); // Keep temp folder mode
        booleans.add(new PropertyDefinition("recommendationDetector", false)); // recommendation Detector
        strings.add(new PropertyDefinition("ignoreEuaNotices", "informational")); // ignoreEuaNotices
    }

    /**
     * Every key here also has a boolean definition added in its manager's init method. All of
     * those defaults are true except pub.resolveDependencies, which defaults to false in initPub.
     */
    private void initEnableResolutionFlagsList() {
        enableResolutionFlags = new LinkedList<>();
        enableResolutionFlags.add("ant.resolveDependencies");
        enableResolutionFlags.add("bazel.resolveDependencies");
        enableResolutionFlags.add("bower.resolveDependencies");
        enableResolutionFlags.add("cargo.resolveDependencies");
        enableResolutionFlags.add("cocoapods.resolveDependencies");
        enableResolutionFlags.add("go.resolveDependencies");
        enableResolutionFlags.add("gradle.resolveDependencies");
        enableResolutionFlags.add("haskell.resolveDependencies");
        enableResolutionFlags.add("hex.resolveDependencies");
        enableResolutionFlags.add("html.resolveDependencies");
        enableResolutionFlags.add("maven.resolveDependencies");
        enableResolutionFlags.add("npm.resolveDependencies");
        enableResolutionFlags.add("nuget.resolveDependencies");
        enableResolutionFlags.add("paket.resolveDependencies");
        enableResolutionFlags.add("php.resolveDependencies");
        enableResolutionFlags.add("pub.resolveDependencies");
        enableResolutionFlags.add("python.resolveDependencies");
        enableResolutionFlags.add("r.resolveDependencies");
        enableResolutionFlags.add("ruby.resolveDependencies");
        enableResolutionFlags.add("sbt.resolveDependencies");
        enableResolutionFlags.add("ocaml.resolveDependencies");
    }

    /**
     * Every key here also has a boolean definition in its manager's init method. Those defaults
     * differ: some managers default to true and others to false.
     */
    private void initIgnoreSourceFilesFlagsList() {
        ignoreSourceFilesFlags = new LinkedList<>();
        ignoreSourceFilesFlags.add("bower.ignoreSourceFiles");
        ignoreSourceFilesFlags.add("cargo.ignoreSourceFiles");
        ignoreSourceFilesFlags.add("cocoapods.ignoreSourceFiles");
        ignoreSourceFilesFlags.add("go.ignoreSourceFiles");
        ignoreSourceFilesFlags.add("gradle.ignoreSourceFiles");
        ignoreSourceFilesFlags.add("haskell.ignoreSourceFiles");
        ignoreSourceFilesFlags.add("hex.ignoreSourceFiles"); // Hex
        ignoreSourceFilesFlags.add("maven.ignoreSourceFiles");
        ignoreSourceFilesFlags.add("npm.ignoreSourceFiles");
        ignoreSourceFilesFlags.add("nuget.ignoreSourceFiles");
        ignoreSourceFilesFlags.add("paket.ignoreSourceFiles");
        ignoreSourceFilesFlags.add("python.ignoreSourceFiles");
        ignoreSourceFilesFlags.add("r.ignoreSourceFiles");
        ignoreSourceFilesFlags.add("ruby.ignoreSourceFiles");
        ignoreSourceFilesFlags.add("sbt.ignoreSourceFiles");
        ignoreSourceFilesFlags.add("ocaml.ignoreSourceFiles");
        ignoreSourceFilesFlags.add("php.ignoreSourceFiles");
    }

    private void initAnt() {
        booleans.add(new PropertyDefinition("ant.resolveDependencies", true)); // ant resolveDependencies
        arrays.add(new PropertyDefinition("ant.pathIdIncludes", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); // ant pathIdIncludes
        arrays.add(new PropertyDefinition("ant.external.parameters", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); // ant external parameters
    }

    private void initArtifactory() {
        booleans.add(new PropertyDefinition("artifactory.enableScan", false)); // enable scanning artifactory
        strings.add(new PropertyDefinition("artifactory.accessToken", "")); // artifactory bearer token
        strings.add(new PropertyDefinition("artifactory.url", "")); // artifactory url
        strings.add(new PropertyDefinition("artifactory.userName", "")); // artifactory user name
        strings.add(new PropertyDefinition("artifactory.userPassword", "")); // artifactory user password
        arrays.add(new PropertyDefinition("artifactory.repoKeys", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); // artifactory repo keys - Arrays
        // This is the only key whose default is the immutable glob list. The separator is a single
        // space, so "a b" splits into two items but "a,b" stays one.
        lists.add(new PropertyDefinition("artifactory.includes", this.getGlobPatternList(), " ")); // artifactory includes - List
        lists.add(new PropertyDefinition("artifactory.excludes", this.getEmptyList(), " ")); // artifactory excludes - List
    }

    private void initBazel() {
        booleans.add(new PropertyDefinition("bazel.resolveDependencies", true)); // bazel resolveDependencies
        booleans.add(new PropertyDefinition("bazel.runPreStep", false)); // bazel runPreStep
        strings.add(new PropertyDefinition("bazel.targets", "")); // bazel target
    }

    private void initBower() {
        booleans.add(new PropertyDefinition("bower.resolveDependencies", true)); // bower resolveDependencies
        booleans.add(new PropertyDefinition("bower.runPreStep", false)); // bower runPreStep
        booleans.add(new PropertyDefinition("bower.ignoreSourceFiles", false)); // bower ignoreSourceFiles
    }

    private void initCargo() {
        booleans.add(new PropertyDefinition("cargo.resolveDependencies", true)); // cargo resolveDependencies
        booleans.add(new PropertyDefinition("cargo.runPreStep", false)); // cargo runPreStep
        booleans.add(new PropertyDefinition("cargo.ignoreSourceFiles", true)); // cargo ignoreSourceFiles
    }

    private void initCocoaPods() {
        booleans.add(new PropertyDefinition("cocoapods.resolveDependencies", true)); // cocoapods resolveDependencies
        booleans.add(new PropertyDefinition("cocoapods.runPreStep", false)); // cocoapods runPreStep
        booleans.add(new PropertyDefinition("cocoapods.ignoreSourceFiles", true)); // cocoapods ignoreSourceFiles
    }

    private void initDocker() {
        booleans.add(new PropertyDefinition("docker.scanImages", false)); // scan docker images
        arrays.add(new PropertyDefinition("docker.includes", ARRAY_GLOB_PATTERN, SEPARATORS_REGEX)); // docker includes
        arrays.add(new PropertyDefinition("docker.excludes", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); // docker excludes
        booleans.add(new PropertyDefinition("docker.pull.enable", false)); // enable docker pull
        // Docker list keys split on a single space only, so commas and semicolons stay inside
        // items.
        lists.add(new PropertyDefinition("docker.pull.images", this.getEmptyList(), " ")); // docker pull images
        integers.add(new PropertyDefinition("docker.pull.maxImages", 10)); // max images
        lists.add(new PropertyDefinition("docker.pull.tags", this.getEmptyList(), " ")); // docker pull tags
        lists.add(new PropertyDefinition("docker.pull.digest", this.getEmptyList(), " ")); // docker use digest or name
        booleans.add(new PropertyDefinition("docker.pull.force", false)); // force docker images from registry
        booleans.add(new PropertyDefinition("docker.delete.force", false)); // force docker images to be deleted
        booleans.add(new PropertyDefinition("docker.login.sudo", true)); // allow docker sudo login
        strings.add(new PropertyDefinition("docker.projectNameFormat", "default")); // docker project name format
        strings.add(new PropertyDefinition("docker.includeSingleScan", "")); // docker single scan format
        booleans.add(new PropertyDefinition("docker.layers", false)); // scan docker layers
        booleans.add(new PropertyDefinition("docker.aws.enable", false)); // docker aws enable
        lists.add(new PropertyDefinition("docker.aws.registryIds", this.getEmptyList(), " ")); // docker aws registry ids
        // The default region is the string "east".
        strings.add(new PropertyDefinition("docker.aws.region", "east")); // docker aws region
        integers.add(new PropertyDefinition("docker.aws.maxPullImages", 0)); // docker aws max pull images

        booleans.add(new PropertyDefinition("docker.azure.enable", false)); // docker azure enable
        strings.add(new PropertyDefinition("docker.azure.userName", "")); // docker azure user name
        strings.add(new PropertyDefinition("docker.azure.userPassword", "")); // docker azure user password
        strings.add(new PropertyDefinition("docker.azure.authenticationType", "UserAccount")); // docker azure authentication type
        lists.add(new PropertyDefinition("docker.azure.registryNames", this.getEmptyList(), SEPARATORS_REGEX)); // docker azure registry names
        lists.add(new PropertyDefinition("docker.azure.registryAuthenticationParameters", this.getEmptyList(), SEPARATORS_REGEX)); // docker azure authentication parameters

        booleans.add(new PropertyDefinition("docker.artifactory.enable", false)); // docker artifactory enable
        strings.add(new PropertyDefinition("docker.artifactory.url", "")); // docker artifactory url
        strings.add(new PropertyDefinition("docker.artifactory.userName", "")); // docker artifactory user name
        strings.add(new PropertyDefinition("docker.artifactory.userPassword", "")); // docker artifactory user password
        lists.add(new PropertyDefinition("docker.artifactory.repositoriesNames", this.getEmptyList(), " ")); // docker artifactory repositories names
        // The default is a single space, not an empty string, so an isEmpty check on it returns
        // false.
        strings.add(new PropertyDefinition("docker.artifactory.dockerAccessMethod", " ")); // docker artifactory access method
        strings.add(new PropertyDefinition("docker.artifactory.pullUrl", "")); // docker artifactory pull url

        booleans.add(new PropertyDefinition("docker.gcr.enable", false)); // docker gcr enable
        strings.add(new PropertyDefinition("docker.gcr.account", "")); // docker gcr account
        arrays.add(new PropertyDefinition("docker.gcr.repositories", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); // docker gcr repositories
        arrays.add(new PropertyDefinition("docker.gcr.images", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); // docker gcr images

        booleans.add(new PropertyDefinition("docker.hub.enabled", false)); // docker hub enabled
        strings.add(new PropertyDefinition("docker.hub.userName", "")); // docker hub user name
        strings.add(new PropertyDefinition("docker.hub.userPassword", "")); // docker hub user password
        lists.add(new PropertyDefinition("docker.hub.organizationsNames", this.getEmptyList(), " ")); // docker hub organizations names
        strings.add(new PropertyDefinition("docker.hub.accessToken", "")); // docker hub url access token

        booleans.add(new PropertyDefinition("docker.scanContainers", false)); // scan docker containers
        arrays.add(new PropertyDefinition("docker.containerIncludes", ARRAY_GLOB_PATTERN, SEPARATORS_REGEX)); // docker container includes
        arrays.add(new PropertyDefinition("docker.containerExcludes", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); // docker container excludes

        booleans.add(new PropertyDefinition("docker.scanTarFiles", false)); // docker scan tar files
        booleans.add(new PropertyDefinition("docker.deleteTar", true)); // docker delete tar
        booleans.add(new PropertyDefinition("docker.tarImages", false)); // docker tar images
        // The default is 0.
        integers.add(new PropertyDefinition("docker.scan.maxImages", 0)); // docker scan max images
    }

    private void initDotNet() {
        strings.add(new PropertyDefinition("dotNet", null)); // folder of the .NET impact analysis tools
    }

    private void initGo() {
        booleans.add(new PropertyDefinition("go.resolveDependencies", true)); // go resolveDependencies
        booleans.add(new PropertyDefinition("go.collectDependenciesAtRuntime", false)); // go collectDependenciesAtRuntime
        strings.add(new PropertyDefinition("go.dependencyManager", "")); // go dependencyManager
        booleans.add(new PropertyDefinition("go.ignoreSourceFiles", false)); // go ignoreSourceFiles
        booleans.add(new PropertyDefinition("go.glide.ignoreTestPackages", true)); // go glide ignoreTestPackages
        booleans.add(new PropertyDefinition("go.gogradle.enableTaskAlias", false));// go gogradle enable task alias
        booleans.add(new PropertyDefinition("go.detailedHierarchy", false));// go detailed hierarchy
        arrays.add(new PropertyDefinition("go.gogradle.buildFileIncludes", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); // go gogradle build files includes
    }

    private void initGradle() {
        booleans.add(new PropertyDefinition("gradle.resolveDependencies", true)); // gradle resolveDependencies
        arrays.add(new PropertyDefinition("gradle.ignoredScopes", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); // gradle ignoredScopes
        booleans.add(new PropertyDefinition("gradle.runAssembleCommand", true)); // gradle runAssembleCommand
        booleans.add(new PropertyDefinition("gradle.ignoreSourceFiles", false)); // gradle ignoreSourceFiles
        booleans.add(new PropertyDefinition("gradle.aggregateModules", false)); // gradle aggregateModules
        // The default is the string "gradle".
        strings.add(new PropertyDefinition("gradle.preferredEnvironment", "gradle")); // gradle preferred environment
        booleans.add(new PropertyDefinition("gradle.runPreStep", false)); // gradle pre step
        arrays.add(new PropertyDefinition("gradle.localRepositoryPath", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); //  gradle local repository path
        strings.add(new PropertyDefinition("gradle.wrapperPath", "")); // gradle wrapperPath
        booleans.add(new PropertyDefinition("gradle.downloadMissingDependencies", true)); // gradle downloadMissingDependencies
        strings.add(new PropertyDefinition("gradle.additionalArguments", "")); // gradle additionalArguments
        arrays.add(new PropertyDefinition("gradle.includedScopes", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); // gradle includedScopes
        lists.add(new PropertyDefinition("gradle.includeModules", this.getEmptyList(), " ")); // gradle includeModules
        lists.add(new PropertyDefinition("gradle.excludeModules", this.getEmptyList(), " ")); // gradle excludeModules
        arrays.add(new PropertyDefinition("gradle.includedConfigurations", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); // gradle includedConfigurations
        arrays.add(new PropertyDefinition("gradle.ignoredConfigurations", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); // gradle ignoredConfigurations
        booleans.add(new PropertyDefinition("gradle.multiModule.applyProjectVersion", false)); // gradle multi module applyProjectVersion
    }

    private void initHaskell() {
        booleans.add(new PropertyDefinition("haskell.resolveDependencies", true)); // haskell resolveDependencies
        booleans.add(new PropertyDefinition("haskell.runPreStep", false)); // haskell runPreStep
        booleans.add(new PropertyDefinition("haskell.ignoreSourceFiles", true)); // haskell ignoreSourceFiles
        booleans.add(new PropertyDefinition("haskell.ignorePreStepErrors", false)); // haskell ignorePreStepErrors
    }

    private void initHex() {
        booleans.add(new PropertyDefinition("hex.resolveDependencies", true)); // hex resolveDependencies
        booleans.add(new PropertyDefinition("hex.runPreStep", false)); // hex runPreStep
        booleans.add(new PropertyDefinition("hex.ignoreSourceFiles", true)); // hex ignoreSourceFiles
        booleans.add(new PropertyDefinition("hex.aggregateModules", false)); // hex aggregateModules
    }

    private void initHtml() {
        booleans.add(new PropertyDefinition("html.resolveDependencies", true)); // html resolveDependencies
    }

    private void initMaven() {
        booleans.add(new PropertyDefinition("maven.resolveDependencies", true)); // maven resolveDependencies
        // The default excludes the provided and test scopes. It is the shared static
        // MVN_SCOPES_DEFAULT array.
        arrays.add(new PropertyDefinition("maven.ignoredScopes", MVN_SCOPES_DEFAULT, SEPARATORS_REGEX)); // maven ignoredScopes
        booleans.add(new PropertyDefinition("maven.ignoreSourceFiles", false)); // maven ignoreSourceFiles
        booleans.add(new PropertyDefinition("maven.aggregateModules", false)); // maven aggregateModules
        booleans.add(new PropertyDefinition("maven.ignorePomModules", true)); // maven ignorePomModules
        booleans.add(new PropertyDefinition("maven.runPreStep", false)); // maven runPreStep
        booleans.add(new PropertyDefinition("maven.ignoreMvnTreeErrors", false)); // maven ignoreMvnTreeErrors
        strings.add(new PropertyDefinition("maven.environmentPath", "")); // maven environment path
        strings.add(new PropertyDefinition("maven.m2RepositoryPath", "")); // maven m2 repo path
        booleans.add(new PropertyDefinition("maven.downloadMissingDependencies", true)); // maven download missing dependencies
        strings.add(new PropertyDefinition("maven.additionalArguments", "")); // maven additionalArguments
        booleans.add(new PropertyDefinition("maven.projectNameFromDependencyFile", false)); // maven projectNameFromDependencyFile
        // This size limit is kept as a String with an empty default, not as an integer key.
        strings.add(new PropertyDefinition("maven.maxCacheFolderSize", ""));  // maven max cache folder size
        booleans.add(new PropertyDefinition("maven.ignoredScopes.applyOnTrasntiveDeps", false)); // scopes override scope of transitive dependencies
        booleans.add(new PropertyDefinition("maven.multiModule.applyProjectVersion", false)); // maven multi module applyProjectVersion
    }

    private void initNpm() {
        booleans.add(new PropertyDefinition("npm.resolveDependencies", true)); // npm resolveDependencies
        booleans.add(new PropertyDefinition("npm.ignoreSourceFiles", true)); // npm ignoreSourceFiles
        booleans.add(new PropertyDefinition("npm.includeDevDependencies", false)); // npm includeDevDependencies
        booleans.add(new PropertyDefinition("npm.runPreStep", false)); // npm runPreStep
        booleans.add(new PropertyDefinition("npm.ignoreNpmLsErrors", false)); // npm ignoreNpmLsErrors
        booleans.add(new PropertyDefinition("npm.ignoreScripts", false)); // npm ignoreScripts
        booleans.add(new PropertyDefinition("npm.yarnProject", false)); // npm yarnProject
        strings.add(new PropertyDefinition("npm.accessToken", "")); // npm accessToken
        booleans.add(new PropertyDefinition("npm.identifyByNameAndVersion", false)); // npm identifyByNameAndVersion
        booleans.add(new PropertyDefinition("npm.yarn.frozenLockfile", false)); // npm yarn.frozenLockfile
        booleans.add(new PropertyDefinition("npm.resolveMainPackageJsonOnly", false)); // npm resolveMainPackageJsonOnly
        booleans.add(new PropertyDefinition("npm.projectNameFromDependencyFile", false)); // npm projectNameFromDependencyFile
        booleans.add(new PropertyDefinition("npm.removeDuplicateDependencies", true)); // npm removeDuplicateDependencies
        booleans.add(new PropertyDefinition("npm.resolveAdditionalDependencies", false)); // npm resolve Additional Dependencies
        // The unit is seconds, as the key name says. The default is 60.
        integers.add(new PropertyDefinition("npm.timeoutDependenciesCollectorInSeconds", 60)); // npm time out dependencies collector in seconds
        booleans.add(new PropertyDefinition("npm.ignoreJavaScriptFiles", true)); // npm ignore java script files
        // The default is a null Boolean rather than false. A reader that unboxes this default to a
        // primitive boolean gets a NullPointerException.
        booleans.add(new PropertyDefinition("npm.failOnNpmLsErrors", null)); // fail on npm ls errors
        booleans.add(new PropertyDefinition("npm.resolveGlobalPackages", false)); // resolve global packages
        booleans.add(new PropertyDefinition("npm.resolveLockFile", false)); // resolve packages from lock file

        // This is the only key split with SEPARATORS_REGEX_NO_SPACE, so directory patterns
        // containing spaces stay whole.
        arrays.add(new PropertyDefinition("npm.ignoreDirectoryPatterns", NPM_DEFAULT_EXCLUDED, SEPARATORS_REGEX_NO_SPACE)); // npm ignoreDirectoryPatterns
    }

    private void initNuget() {
        booleans.add(new PropertyDefinition("nuget.resolveDependencies", true)); // nuget resolveDependencies
        booleans.add(new PropertyDefinition("nuget.restoreDependencies", false)); // nuget restoreDependencies
        strings.add(new PropertyDefinition("nuget.preferredEnvironment", "")); // nuget preferredEnvironment
        strings.add(new PropertyDefinition("nuget.packagesDirectory", "")); // nuget packagesDirectory
        booleans.add(new PropertyDefinition("nuget.ignoreSourceFiles", true)); // nuget ignoreSourceFiles
        booleans.add(new PropertyDefinition("nuget.runPreStep", false)); // nuget runPreStep
        booleans.add(new PropertyDefinition("nuget.resolvePackagesConfigFiles", true)); // nuget resolvePackagesConfigFiles
        booleans.add(new PropertyDefinition("nuget.resolveCsProjFiles", true)); // nuget resolveCsProjFiles
        booleans.add(new PropertyDefinition("nuget.resolveNuspecFiles", true)); // nuget resolveNuspecFiles
        booleans.add(new PropertyDefinition("nuget.resolveAssetsFiles", true)); // nuget resolveAssetsFiles
        booleans.add(new PropertyDefinition("nuget.csProj.resolveProjectReference", false)); // resolve c# projects dependencies
        booleans.add(new PropertyDefinition("nuget.resolveSystemPackages", false)); // resolve system packages
    }

    private void initPackageManager() {

    }

    private void initPaket() {
        booleans.add(new PropertyDefinition("paket.resolveDependencies", true)); // Paket resolveDependencies
        // The default is null, not an empty array. Code that reads this key must handle null when
        // it is not configured.
        arrays.add(new PropertyDefinition("paket.ignoredGroups", null, SEPARATORS_REGEX)); // ignore groups
        booleans.add(new PropertyDefinition("paket.ignoreSourceFiles", true)); // Paket ignoreSourceFiles
        booleans.add(new PropertyDefinition("paket.runPreStep", false)); // Paket runPreStep
        strings.add(new PropertyDefinition("paket.exePath", null)); // Paket paket exe path
        booleans.add(new PropertyDefinition("paket.ignoreFiles", true)); // Paket paket ignore files
    }

    private void initPhp() {
        booleans.add(new PropertyDefinition("php.resolveDependencies", true)); // php resolveDependencies
        booleans.add(new PropertyDefinition("php.runPreStep", false)); // php runPreStep
        booleans.add(new PropertyDefinition("php.includeDevDependencies", false)); // php includeDevDependencies
        booleans.add(new PropertyDefinition("php.ignoreSourceFiles", true)); // php ignoreSourceFiles
    }

    private void initPub() {
        // Unlike every other manager, pub dependency resolution defaults to false.
        booleans.add(new PropertyDefinition("pub.resolveDependencies", false)); // pub resolveDependencies
        booleans.add(new PropertyDefinition("pub.ignoreSourceFiles", true)); // pub ignoreSourceFiles
        booleans.add(new PropertyDefinition("pub.runPreStep", false)); // pub runPreStep
        booleans.add(new PropertyDefinition("pub.includeDevDependencies", false)); // pub includeDevDependencies
        lists.add(new PropertyDefinition("pub.dependencySourceExclude", this.getEmptyList(), " ")); // pub dependency source exclude
    }

    private void initPython() {
        booleans.add(new PropertyDefinition("python.resolveDependencies", true)); // python resolveDependencies
        booleans.add(new PropertyDefinition("python.ignoreSourceFiles", true)); // python ignoreSourceFiles
        booleans.add(new PropertyDefinition("python.ignorePipInstallErrors", false)); // python ignorePipInstallErrors
        booleans.add(new PropertyDefinition("python.installVirtualenv", false)); // python installVirtualenv
        booleans.add(new PropertyDefinition("python.resolveHierarchyTree", true)); // python resolveHierarchyTree
        arrays.add(new PropertyDefinition("python.requirementsFileIncludes", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); // python requirementsFileIncludes
        booleans.add(new PropertyDefinition("python.resolveSetupPyFiles", false)); // python resolveSetupPyFiles
        booleans.add(new PropertyDefinition("python.runPipenvPreStep", false)); // python runPipenvPreStep
        booleans.add(new PropertyDefinition("python.runPoetryPreStep", false)); // python runPoetryPreStep
        booleans.add(new PropertyDefinition("python.includePoetryDevDependencies", false)); // python includePoetryDevDependencies
        booleans.add(new PropertyDefinition("python.pipenvDevDependencies", false)); // python pipenvDevDependencies
        booleans.add(new PropertyDefinition("python.IgnorePipenvInstallErrors", false)); // python IgnorePipenvInstallErrors
        booleans.add(new PropertyDefinition("python.resolvePipEditablePackages", false)); // python resolve Editable Packages

        strings.add(new PropertyDefinition("python.indexUrl", "")); // python indexUrl
        // The defaults are the bare command names "pip" and "python", not absolute paths.
        strings.add(new PropertyDefinition("python.pipPath", "pip")); // python pipPath
        strings.add(new PropertyDefinition("python.path", "python")); // python path
        booleans.add(new PropertyDefinition("python.resolveGlobalPackages", false)); // python resolve global packages
        booleans.add(new PropertyDefinition("python.isEmptyEnvironment", false)); // python isEmptyEnvironment
        arrays.add(new PropertyDefinition("python.localPackagePathsToInstall", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); // python localPackagePathsToInstall
        booleans.add(new PropertyDefinition("python.invokePipAsModule", false)); // python invokePipAsModule
    }

    private void initR() {
        booleans.add(new PropertyDefinition("r.resolveDependencies", true)); // R resolveDependencies
        booleans.add(new PropertyDefinition("r.runPreStep", false)); // R runPreStep
        booleans.add(new PropertyDefinition("r.ignoreSourceFiles", true)); // R ignoreSourceFiles
        strings.add(new PropertyDefinition("r.cranMirrorUrl", "")); // R cranMirrorUrl
        // The default package manager name is "packrat".
        strings.add(new PropertyDefinition("r.packageManager", "packrat")); // R packrat package manager
    }

    private void initRuby() {
        booleans.add(new PropertyDefinition("ruby.resolveDependencies", true)); // Ruby resolveDependencies
        booleans.add(new PropertyDefinition("ruby.ignoreSourceFiles", true)); // Ruby ignoreSourceFiles
        booleans.add(new PropertyDefinition("ruby.installMissingGems", false)); // Ruby installMissingGems
        booleans.add(new PropertyDefinition("ruby.runBundleInstall", false)); // Ruby runBundleInstall
        booleans.add(new PropertyDefinition("ruby.overwriteGemFile", false)); // Ruby GemFile overwriting
    }

    private void initSbt() {
        booleans.add(new PropertyDefinition("sbt.resolveDependencies", true)); // sbt resolveDependencies
        booleans.add(new PropertyDefinition("sbt.ignoreSourceFiles", false)); // sbt ignoreSourceFiles
        booleans.add(new PropertyDefinition("sbt.aggregateModules", false)); // sbt aggregateModules
        booleans.add(new PropertyDefinition("sbt.runPreStep", false)); // sbt runPreStep
        // A new two-element array is created per instance, so it is not shared with other keys.
        arrays.add(new PropertyDefinition("sbt.includedScopes", new String[]{"compile", "runtime"}, SEPARATORS_REGEX)); // sbt includedScopes
    }

    private void initScm() {
        strings.add(new PropertyDefinition("scm.type", null)); // SCM repository type
        strings.add(new PropertyDefinition("scm.user", null)); // SCM user
        strings.add(new PropertyDefinition("scm.pass", null)); // SCM password
        strings.add(new PropertyDefinition("scm.ppk", null)); // SCM ppk
        strings.add(new PropertyDefinition("scm.url", null)); // SCM url
        strings.add(new PropertyDefinition("scm.branch", null)); // SCM branch
        strings.add(new PropertyDefinition("scm.tag", null)); // SCM tag
        strings.add(new PropertyDefinition("scm.repositoriesFile", null)); // SCM repositoriesFile

        booleans.add(new PropertyDefinition("scm.npmInstall", true)); // SCM npm install when resolving npm dependencies
        booleans.add(new PropertyDefinition("scm.gitIgnoreCertificate", false)); // SCM ignore git certificate
        // The unit is minutes, as the key name says. The default is 15.
        integers.add(new PropertyDefinition("scm.npmInstallTimeoutMinutes", 15)); // SCM npm install timeout minutes
    }

    private void initServerLess() {
        // The default provider string is "aws-lambda".
        strings.add(new PropertyDefinition("serverless.provider", "aws-lambda")); // Serverless provider
        booleans.add(new PropertyDefinition("serverless.scanFunctions", false)); // Scan functions
        strings.add(new PropertyDefinition("serverless.region", "")); // Serverless region
        integers.add(new PropertyDefinition("serverless.maxFunctions", 10)); // Max functions to pull
        arrays.add(new PropertyDefinition("serverless.includes", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); // Functions includes
        arrays.add(new PropertyDefinition("serverless.excludes", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); // Functions excludes
        arrays.add(new PropertyDefinition("serverless.functionNames", EMPTY_STRING_ARRAY, SEPARATORS_REGEX)); // Serverless function names
    }

    private void initOcaml() {
        booleans.add(new PropertyDefinition("ocaml.resolveDependencies", true)); // ocaml resolveDependencies
        booleans.add(new PropertyDefinition("ocaml.runPreStep", false)); // ocaml runPreStep
        booleans.add(new PropertyDefinition("ocaml.ignoreSourceFiles", false)); // ocaml ignoreSourceFiles
        booleans.add(new PropertyDefinition("ocaml.aggregateModules", false)); // ocaml aggregateModules
        strings.add(new PropertyDefinition("ocaml.switchName", "")); // opam switch name
        // A new array per instance, holding the two opam scope names "with-test" and "with-doc".
        arrays.add(new PropertyDefinition("ocaml.ignoredScopes", new String[]{"with-test","with-doc"}, SEPARATORS_REGEX)); // ignore scopes
    }
}
