/*
 * Checks agent configuration values and collects readable error messages instead of throwing.
 * getConfigurationErrors and validateNoConfig return lists of messages for the caller to report.
 * validateIaLanguage checks a language name against the ViaLanguage enum, and validateServiceURL
 * returns one message or null. runFilesPermissionValidations gathers permission problems through
 * FilesUtils and only logs them. The methods keep no state of their own, so they can be called in
 * any order.
 */
package org.lorlerix.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.config.enums.EuaOfflineMode;
import org.lorlerix.config.enums.ViaLanguage;
import org.lorlerix.utils.Prints.PrintUtils;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerConfigurationManager;
import org.lorlerix.utils.logger.LoggerFactory;

public class ConfigurationValidation {
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationValidation.class);


    /**
     * Verifies that the required configuration parameters are set and valid.
     *
     * @return the list of error messages, empty if the configuration is valid
     */

    public List<String> getConfigurationErrors(boolean projectPerFolder, String configProjectToken, String configProjectName,
                                               String configApiToken, String configFilePath, int archiveDepth, String[] includes,
                                               String[] projectPerFolderIncludes, String[] pythonIncludes, String scanComment,
                                               boolean useCommandLineRequestFiles, boolean projectNameFromDependencyFile,
                                               boolean isMavenMultiModule, boolean isGradleMultiModule, boolean ignoreSourceFiles) {
        // Each check below appends its own message without stopping, so one call reports every
        // problem at once; an empty list means the configuration passed.
        List<String> errors = new ArrayList<>();

        // package management offline requests
        if (!useCommandLineRequestFiles) {
            // This check and the project identity checks below run only when
            // useCommandLineRequestFiles is false.
            if (StringUtils.isBlank(configApiToken)) {
                String error = "Mandatory parameter apiKey was not set";
                errors.add(error);
            }

            boolean noProjectToken = StringUtils.isBlank(configProjectToken);
            boolean noProjectName = StringUtils.isBlank(configProjectName);
            // Exactly one of projectName and projectToken is required. Both blank is an error
            // unless project-per-folder, name-from-dependency-file, Maven multi-module or Gradle
            // multi-module mode is on. Both set is always an error, and exactly one set passes.
            if (noProjectToken && noProjectName) {
                // in case of project per folder we don't mandate projectName
                if (!projectPerFolder && !projectNameFromDependencyFile && !isMavenMultiModule && !isGradleMultiModule) {
                    String error = "Mandatory parameter projectName or projectToken was not set";
                    errors.add(error);
                }
            } else if (!noProjectToken && !noProjectName) {
                String error = "Please choose just one of either projectName or projectToken (and not both)";
                errors.add(error);
            }
        }
        // Accepts 0 through 7 inclusive: 0 and 7 pass, while -1 and 8 add the error.
        if (archiveDepth < 0 || archiveDepth > 7) {
            errors.add("Error: archiveExtractionDepth value should be greater than 0 and less than 7");
        }

        // Only the first includes entry is tested for blank. An empty array or a blank first
        // pattern fails unless ignoreSourceFiles is set, and a blank later entry passes.
        if (!ignoreSourceFiles && (includes.length < 1 || StringUtils.isBlank(includes[0]))) {
            errors.add("Mandatory parameter includes was not set ");
        }

        // Only null counts as missing here; an empty array passes.
        if (projectPerFolder && projectPerFolderIncludes == null) {
            errors.add("projectPerFolderIncludes parameter is empty, specify folders to include or mark as comment to scan all folders");
        }

        if (pythonIncludes.length > 0) {
            // validate correctness of requirements file includes
            for (String requirement : pythonIncludes) {
                // Accepted names are exactly Pipfile, setup.py or pyproject.toml, or any name
                // ending in ".txt", compared case-sensitively. For example, requirements-dev.txt
                // passes and Pipfile.lock fails. Each bad name adds its own error naming the
                // config file.
                if (!"Pipfile".equals(requirement) && !"setup.py".equals(requirement) &&
                        !"pyproject.toml".equals(requirement) && !requirement.endsWith(".txt")) {
                    String error = "Invalid file name: " + requirement + " in property python.requirementsFileIncludes from " + configFilePath;
                    errors.add(error);
                }
            }
        }

        // validate scan comment length
        if (!StringUtils.isBlank(scanComment) && scanComment.length() > 1000) {
            // The limit is on the raw string length: 1000 characters pass and 1001 fail.
            errors.add("Error: scanComment parameter value should not exceed 1000 characters");
        }

        return errors;
    }

    public List<String> validateIaLanguage(String iaLanguage, boolean enableIA) {
        List<String> errors = new ArrayList<>();
        boolean iaLanguageValid = false;
        // A null language means none was configured, so no errors are returned.
        if (null == iaLanguage) {
            return errors;
        } else {
            for (ViaLanguage viaLanguage : ViaLanguage.values()) {
                // Both sides are lowercased, so "Java" matches a constant whose toString is
                // "JAVA".
                if (iaLanguage.toLowerCase().equals(viaLanguage.toString().toLowerCase())) {
                    iaLanguageValid = true;
                    break;
                }
            }
            // An unknown language and a known language with enableIA false give the same message,
            // and the two cases exclude each other, so at most one error is returned.
            if (!iaLanguageValid) {
                errors.add("Error: VIA setting are not applicable parameters are not valid. exiting... ");
            }
            if (iaLanguageValid && !enableIA) {
                errors.add("Error: VIA setting are not applicable parameters are not valid. exiting... ");
            }
        }
        return errors;
    }

    public static String validateServiceURL(String url) {
        String regex = "http[s]?:\\/\\/[-\\w\\/=:.]*\\/agent";
        String msg = null;

        Pattern urlPattern = Pattern.compile(regex);
        Matcher matcher = urlPattern.matcher(url);
        if (!matcher.find()) {
            msg = "Service URL is malformed: " + url;
            if (!url.endsWith("/agent")) {
                msg = msg.concat(" (make sure the URL ends with '/agent')");
            }
        }
        return msg;
    }

    public static void runFilesPermissionValidations(FSAConfigurationManager configurationManager) {
        Set<String> errors = new HashSet<>();
        try {
            // All checks add to one shared set, so an identical message from two checks is
            // reported once. The three flags differ by target: the temp, log and
            // lorleRixFolderPath folders pass all three as true, scan targets pass false for the
            // third, and offline request files pass false for the last two.
            FilesUtils.checkPermissions(TempFolders.getInstance().getTempFolder(), true, true, true, errors, "Temp Folder");
            FilesUtils.checkPermissions(LoggerConfigurationManager.getActiveLogDirectoryPath(), true, true, true, errors,
                    "Logs");
            String fileName = configurationManager.getPropertyAsString("lorleRixFolderPath");
            FilesUtils.checkPermissions(fileName, true, true, true, errors, "Lorlerix folder");

            // A missing key yields null and is skipped. A value that is not a List would throw
            // ClassCastException, which the catch below handles.
            List<String> files = (List<String>)configurationManager.getPropertiesMap().get("cmd.d.scan.target");
            if (files != null) {
                for (String file: files) {
                    FilesUtils.checkPermissions(file,true,true,false, errors,"Files to scan");
                }
            }

            files = (List<String>)configurationManager.getPropertiesMap().get("cmd.offline.request.files");
            if (files != null) {
                for (String file: files) {
                    FilesUtils.checkPermissions(file,true,false,false, errors,"Offline requests");
                }
            }

            if (!errors.isEmpty()) {
                // Messages are logged only when at least one check failed, framed by START and END
                // banner lines.
                logger.warn(PrintUtils.getStatisticFirstLastSection("START - File System Permissions Validations", 72, 14, "-"));
                errors.forEach(logger::warn);
                logger.warn(PrintUtils.getStatisticFirstLastSection("END - File System Permissions Validations", 72, 14, "-"));
            }
        } catch (Exception anyException){
            // Any exception ends the validation at debug level, and errors gathered before it are
            // not logged.
            logger.debug("runFilesPermissionValidations", anyException);
        }
    }

    public  List<String> validateNoConfig(String apiKey, String projectToken, String projectName, Map<String, Object> propsMap){
        List<String> errors = new ArrayList<>();
        // All three checks are skipped when euaOffline is VUL or UPL; any other non-empty value is
        // itself an error.
        if (!(EuaOfflineMode.VUL.toString().equals(propsMap.get("euaOffline"))) &&
                !(EuaOfflineMode.UPL.toString().equals(propsMap.get("euaOffline")))) {
            if (StringUtils.isNotEmpty((String)propsMap.get("euaOffline"))) {
                String error = "EUA offline is not available with -noConfig";
                errors.add(error);
            }
            // The apiKey check uses isEmpty, so a whitespace-only key passes here, while the
            // project checks below use isBlank.
            if(StringUtils.isEmpty(apiKey)) {
                String error = "Mandatory parameter apiKey was not set";
                errors.add(error);
            }
            if(StringUtils.isBlank(projectToken) && StringUtils.isBlank(projectName)) {
                String error = "Mandatory parameters projectName or projectToken was not set";
                errors.add(error);
            }
        }
        return errors;
    }

}
