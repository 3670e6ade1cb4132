/*
 * Turns a NuGet assets JSON file into per-framework trees of DependencyInfo objects.
 * collectDependencies parses the file and runs `dotnet --info` to learn the shared runtime
 * folders. It takes direct package names from the parsed csproj, then builds one DependencyInfo
 * per package in each framework target, hashes its nupkg file and, when impact analysis is on,
 * maps the package's binaries to files on disk. pathsToDependencies keeps built dependencies
 * across calls and reused ones are cloned. projectPathsToDependencies, nugetPackagesPath and
 * runTimePaths are rebuilt inside each collectDependencies call, so the private helpers rely on
 * that call having set them first.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.nuget.model.assets.AssetsLibrary;
import org.lorlerix.agent.dependency.resolver.nuget.model.assets.AssetsTarget;
import org.lorlerix.agent.dependency.resolver.nuget.model.assets.ProjectAssets;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.Csproj;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.ItemGroup;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.PackageReference;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.Pair;
import org.lorlerix.utils.cli.Cli;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Several fields are reassigned during every collectDependencies call, so two calls running at
 * once on one instance would overwrite each other's state.
 */
public class NugetAssetsJsonCollector {

    /* --- Static members --- */

    private static final Logger logger = LoggerFactory.getLogger(NugetAssetsJsonCollector.class);

    /**
     * Folder under the user home that, joined with "packages", is the fallback package folder when
     * the assets file lists none.
     */
    private static final String DOT_NUGET = ".nuget";
    /**
     * Marks the hash entry in a library's file list; removing its last extension gives the nupkg
     * file name.
     */
    private static final String DOT_NUPKG_SHA = ".nupkg.sha512";
    /**
     * Assembly cache folder searched when no dotnet runtime folder holds a matching dll.
     */
    private static final String WIN_ASSEMBLIES_DIR = "C:\\Windows\\assembly";
    private static final String DLL_EXTENSION = ".dll";
    private static final String SLASH = "/";
    /**
     * Glob prefix that matches a file name ending in the given text at any depth.
     */
    private static final String PRE_REGEX = "**/*";
    /**
     * Glob prefix that matches the exact file name at any depth.
     */
    private static final String PRE_REGEX_DIR = "**/";
    private static final String DOTNET_STR = "dotnet";
    private static final String MICROSOFT_STR = "Microsoft";
    private static final String INFO_STR = "--info";
    /**
     * Prefix removed from native runtime package names before their dll is searched for.
     */
    private static final String RUNTIME_NATIVE = "runtime.native";
    private static final String NET_STANDARD = "netstandard";
    /**
     * Matches three dot-separated number groups, such as "6.0.1" inside a runtime folder path.
     */
    private static final String VERSION_REGEX = "(\\d+\\.)(\\d+\\.)(\\d+)";

    private static final String SO_EXTENSION = ".so";
    private static final String DYLIB_EXTENSION = ".dylib";
    /**
     * NuGet's empty-folder placeholder; also stored as both key and value when a package has no
     * dll to map.
     */
    private static final String PLACEHOLDER_NAME_CONVENTION = "_._";
    /**
     * Type value that marks a library or target as a project reference rather than a downloaded
     * package.
     */
    private static final String PROJECT ="project";
    private final static String COLLECTOR_COLLECT_DEPENDENCIES_END = "NugetAssetsJsonCollector - collectDependencies - END - ";
    /* --- Members --- */

    private final Map<String, DependencyInfo> pathsToDependencies;
    private final NugetParser nugetParser;
    private final HashCalculator hashCalculator;
    private final FilesScanner filesScanner;
    /**
     * Per-call registry keyed by nupkg path; a hit makes buildDependency return null, so a nupkg
     * yields at most one dependency per call.
     */
    private Map<String, DependencyInfo> projectPathsToDependencies;
    /**
     * Package folders in search order; the first folder holding the wanted file wins.
     */
    private List<String> nugetPackagesPath;
    /**
     * Computed once, on the first call that finds no package folders, and reused afterwards.
     */
    private String defaultPackagesPath;
    /**
     * Runtime roots from `dotnet --info`, keyed "Name_Version", with the install folder as value.
     */
    private HashMap<String,String> runTimePaths;
    /**
     * Both are filled from the "platform:version" argument of collectDependencies.
     */
    private String dotnetVersion ="";
    private String dotnetPlatform ="";
    /**
     * When false, populateModulesToPaths returns at once and no binary locations are recorded.
     */
    private boolean isImpactAnalysisEnabled;
    /**
     * When false, packages that only ship placeholder entries are left out of the result.
     */
    private boolean resolveSystemPackages;
    
    /* --- Constructors --- */

    public NugetAssetsJsonCollector() {
        // The no-argument constructor leaves both flags false, so system packages are dropped and
        // no module paths are mapped.
        this.nugetParser = new NugetParser();
        this.hashCalculator = new HashCalculator();
        this.pathsToDependencies = new HashMap<>();
        this.filesScanner = new FilesScanner();
    }

    public NugetAssetsJsonCollector(boolean isImpactAnalysisEnabled, boolean resolveSystemPackages) {
        this();
        this.isImpactAnalysisEnabled = isImpactAnalysisEnabled;
        this.resolveSystemPackages = resolveSystemPackages;
    }

    /* --- Public methods --- */

	/**
	 * Builds tree of {@link DependencyInfo}s for given assets.json file.
	 *
	 * @param csproj         - parsed csproj file, can be null (when solution has no .csproj files - all packages are 2nd levels)
	 * @param assetsFilePath - path to assets.json file
	 * @param bomFile        - if supplied during agent execution it's the path for which assets were resolved otherwise its the full path of the assets file.
	 */
	public List<DependencyInfo> collectDependencies(Csproj csproj, String assetsFilePath, String bomFile,String dotNetVersionAndPlatform) {
        logger.debug("NugetAssetsJsonCollector - collectDependencies - START - bom:{} assets:{}", bomFile, assetsFilePath);

        // Reset here so that duplicate suppression in buildDependency applies within one assets
        // file only.
        projectPathsToDependencies = new HashMap<>();
        ProjectAssets projectAssets = nugetParser.parseAssetsJson(assetsFilePath);
        // Declared outside the loop: when resolveSystemPackages is true it is never reassigned and
        // stays false, so every target gets built.
        boolean isSystemPackage=false;
        List<DependencyInfo> projectDependencies = new LinkedList<>();

        // A parse failure or a file without targets yields an empty list instead of an exception.
        if (projectAssets == null) {
            logger.warn(COLLECTOR_COLLECT_DEPENDENCIES_END + "skipping {}, error parsing file: {}", bomFile, assetsFilePath);
            return projectDependencies;
        }

        if (projectAssets.getTargets() == null) {
            logger.warn(COLLECTOR_COLLECT_DEPENDENCIES_END + "skipping {}, not targets found at: {}", bomFile, assetsFilePath);
            return projectDependencies;
        }
        
        // A failing `dotnet --info` also ends with an empty list, even when the assets file itself
        // parsed.
        if(! detectDotnetAssembliesDir()) {
        	 logger.warn(COLLECTOR_COLLECT_DEPENDENCIES_END + "skipping {}, not targets found at: {}", bomFile, assetsFilePath);
             return projectDependencies;
        }
        
       
        // Names come back lowercased with a trailing slash, the form isDirectDependency compares
        // against.
        Set<String> directDependencies = retrieveDirectDependencies(csproj, projectAssets);
        // Has to run before any buildDependency call, because nupkg and binary lookups iterate
        // nugetPackagesPath.
        updateNugetPackagesPath(projectAssets);

        Map<String, AssetsLibrary> libraries = projectAssets.getLibraries();
        Map<String, Map<String, AssetsTarget>> targets = projectAssets.getTargets();

        // Each framework gets its own maps and tree; a package already built for an earlier
        // framework in this call returns null and is absent from later frameworks.
        for (Map.Entry<String, Map<String, AssetsTarget>> entry : targets.entrySet()) {
            Map<String, AssetsTarget> frameworkTargets = entry.getValue();
            String framework = entry.getKey();

            Map<DependencyInfo, Set<String>> subDependenciesMap = new HashMap<>();
            Map<String, DependencyInfo> idsToDependencies = new HashMap<>();
            List<DependencyInfo> frameworkDependencies = new LinkedList<>();
            Set<String> allTransitive = new HashSet<>();

            // Keys have the form "Name/Version" and are also used to look up the library entry.
            for (String nameVersion : frameworkTargets.keySet()) {
                AssetsTarget target = frameworkTargets.get(nameVersion);
                AssetsLibrary library = libraries.get(nameVersion);
                if(!resolveSystemPackages) {
                	isSystemPackage = isSystemPackage(target);
                }
                if(!isSystemPackage) {
                	DependencyInfo dependency = buildDependency(nameVersion, target, library, bomFile, framework,dotNetVersionAndPlatform);
                	if (dependency != null) {
                		// Keyed by package name without version, the form in which target
                		// dependency lists name their children.
                		idsToDependencies.put(dependency.getArtifactId(), dependency);
                		Set<String> subs = getSubDependencies(target);
                		allTransitive.addAll(subs);
                		subDependenciesMap.put(dependency, subs);
                		if (isDirectDependency(directDependencies, nameVersion)) {
                			frameworkDependencies.add(dependency);
                		}
                	}
                }
                
            }

            // Packages that no other package in this framework depends on also become top level,
            // which is what fills the list when csproj is null.
            addMissingDirectDependencies(idsToDependencies, frameworkDependencies, allTransitive);

            buildHierarchyTree(frameworkDependencies, subDependenciesMap, idsToDependencies);
            projectDependencies.addAll(frameworkDependencies);
        }
        logger.debug(COLLECTOR_COLLECT_DEPENDENCIES_END + "result: {}", projectDependencies.size());
        return projectDependencies;
    }

	/**
	 * For example, with A depending on B and C unreferenced, allTransitive is {B}, so A and C are
	 * added unless already present; name matching is case-sensitive.
	 */
	private void addMissingDirectDependencies(Map<String, DependencyInfo> idsToDependencies, List<DependencyInfo> frameworkDependencies, Set<String> allTransitive) {
		for (Map.Entry<String, DependencyInfo> entryDependency : idsToDependencies.entrySet()) {
		    if (!allTransitive.contains(entryDependency.getKey())) {
		        if (!frameworkDependencies.contains(entryDependency.getValue())) {
		            frameworkDependencies.add(entryDependency.getValue());
		        }
		    }
		}
	}

	/**
	 * Compares the lowercased name with its trailing slash, e.g. "Newtonsoft.Json/13.0.1" becomes
	 * "newtonsoft.json/"; a key without a slash is looked up unchanged.
	 */
	private boolean isDirectDependency(Set<String> directDependencies, String nameVersion) {
		//remove version if exists
		String name = nameVersion;
		int slashIdx = nameVersion.indexOf(SLASH);
		if(slashIdx > 0) {
			name = nameVersion.substring(0, slashIdx+1).toLowerCase();
		}
	    return directDependencies.contains(name);
	}

	/**
	 * Gathers every asset path of the target and treats it as a system package only when some path
	 * is a "_._" placeholder and none is a dll.
	 */
	private boolean isSystemPackage(AssetsTarget target) {
    	Set<String> allBinaries = new HashSet<String>();
		if(target.getRuntime() != null) {
    		allBinaries.addAll(target.getRuntime().keySet());
    	}
    	if(target.getCompile() != null) {
    		allBinaries.addAll(target.getCompile().keySet());
    	}
    	if(target.getResource() != null) {
    		allBinaries.addAll(target.getResource().keySet());
    	}
		if(target.getRuntimeTargets() != null) {
			allBinaries.addAll(target.getRuntimeTargets().keySet());
		}
    	boolean foundUnderscore = false, foundBinary = false;
    	
    	for(String path : allBinaries) {
    		if(path.endsWith(PLACEHOLDER_NAME_CONVENTION)) {
    			foundUnderscore = true;
    		} else if(path.endsWith(DLL_EXTENSION)) {
    			foundBinary = true;
    		}
    	}
		// For example, {"lib/net45/_._"} gives true, adding "lib/netstandard2.0/X.dll" gives
		// false, and a target with no asset paths gives false.
		return foundUnderscore && !foundBinary;
	}
	
	/**
	 * Fills runTimePaths from the output of `dotnet --info` run in the working directory; any
	 * exception is logged and reported as false.
	 */
	private boolean detectDotnetAssembliesDir() {
		
		Cli cli = new Cli();
		runTimePaths=new HashMap<String,String>();
		String [] commandParams= cli.getCommandParams(DOTNET_STR,INFO_STR);
		try {
			List <String> lines = cli.runCmd(".", commandParams);
			// Only lines mentioning Microsoft are kept, which are the lines listing installed
			// runtimes and SDKs.
			lines=lines.stream().filter(line -> line.contains(MICROSOFT_STR)).collect(Collectors.toList());
			for(String line:lines) {
				//Microsoft.AspNetCore.App 6.0.1 [C:\Program Files\dotnet\shared\Microsoft.AspNetCore.App]
				line=line.trim();
				// For the sample line, rootStart is just after "[" and rootEnd is one character
				// past the first "dotnet", so the stored value is "C:\Program Files\dotnet\" under
				// the key "Microsoft.AspNetCore.App_6.0.1".
				int rootStart = line.indexOf("[")+1;
				int rootEnd= line.indexOf(DOTNET_STR)+DOTNET_STR.length()+1;
				String [] splitLine = line.split(" ");
				runTimePaths.put(splitLine[0]+"_"+splitLine[1], line.substring(rootStart, rootEnd));
			}
		}
		catch(Exception e) {
			logger.debug("Error occured in detectDotnetAssembliesDir ",e);
			return false;
		}
		return true;
    }
	
	/**
	 * Retrieves all direct dependency names (does not contain version)
	 *
	 * @param csproj
	 * @param projectAssets
	 */
	private Set<String> retrieveDirectDependencies(Csproj csproj, ProjectAssets projectAssets) {
        logger.debug("NugetAssetsJsonCollector - retrieveDirectDependencies - START");
        Set<String> dependencies = new HashSet<>();
        if (csproj != null && csproj.getItemGroups() != null) {
            for(ItemGroup group : csproj.getItemGroups()) {
            	if(group.getPackagesReference() != null) {
            		for(PackageReference pr : group.getPackagesReference()) {
					 
            			// The Update attribute stands in when Include is absent.
            			String include = pr.getInclude() != null ? pr.getInclude() : pr.getUpdate();
						 // can be null
                        if(StringUtils.isNotBlank(include)) {
                            // A name counts only if some library key starts with it,
                            // case-insensitively, e.g. "Newtonsoft.Json" becomes
                            // "newtonsoft.json/" and matches "Newtonsoft.Json/13.0.1".
                            include = include.toLowerCase() + SLASH;
                            for (String key : projectAssets.getLibraries().keySet()) {
                                if (key.toLowerCase().startsWith(include)) {
                                    dependencies.add(include);
                                }
                            }
                        }
                    }
                }
            	// Project references are matched to libraries of type project whose path equals
            	// the referenced csproj path.
            	if(group.getProjectReference() !=null) {
            		for(PackageReference pr : group.getProjectReference()) {
            			for(Map.Entry<String, AssetsLibrary> entry: projectAssets.getLibraries().entrySet()) {
                			AssetsLibrary lib=entry.getValue();
                			if(PROJECT.equals(lib.getType())) {
                				Path csprojRef = Paths.get(pr.getInclude());
                    			Path assetRef = Paths.get(lib.getPath());
                				// Path.compareTo compares the paths lexically without normalizing
                				// them, so "..\Lib\Lib.csproj" and "../Lib/Lib.csproj" only match
                				// where both separators are understood.
                				if(csprojRef.compareTo(assetRef)==0) {
                					String key = entry.getKey();
                            		// Keeps the key up to and including the slash, the same form
                            		// used for package references.
                            		String libName= key.substring(0, key.indexOf(SLASH)+1);
                                	dependencies.add(libName.toLowerCase());
                				}
                			}
                		}
            		}
            	}
            }
        }

        logger.debug("NugetAssetsJsonCollector - retrieveDirectDependencies - END - result: {}", dependencies.size());
        return dependencies;
	}


	private void updateNugetPackagesPath(ProjectAssets projectAssets) {
        nugetPackagesPath=new LinkedList<>();
        // Package folders from the assets file are used only when its project section is also
        // present.
        if (projectAssets.getProject() != null && projectAssets.getPackageFolders() != null) {
            for(String path : projectAssets.getPackageFolders().keySet()) {
            	if(StringUtils.isNotBlank(path)) {
            		nugetPackagesPath.add(path);
            	}
            }
        }

        // With no usable folders, the user's ~/.nuget/packages path is used.
        if (nugetPackagesPath.isEmpty()) {
            if (defaultPackagesPath == null) {
            	String userHome = System.getProperty("user.home");
            	defaultPackagesPath = Paths.get(userHome, DOT_NUGET, "packages").toAbsolutePath().toString();
            }

            nugetPackagesPath.add(defaultPackagesPath);
        }
    }

	/**
	 * Only child names are kept; the version ranges in the target's dependency map are dropped.
	 */
	private Set<String> getSubDependencies(AssetsTarget target) {
		Set<String> subs = new HashSet<>();
		if (target != null && target.getDependencies() != null) {
			target.getDependencies().forEach((name, version) -> subs.add(name));
		}
		return subs;
	}

    private DependencyInfo buildDependency(String dependencyKey, AssetsTarget target, AssetsLibrary library, String bomFile, String framework,String dotNetVersionAndPlatform) {
		// The key splits into name and version, e.g. "Serilog/2.10.0" into "Serilog" and "2.10.0".
		String[] nameAndVersion= dependencyKey.split(SLASH);
        Pair<String, String> nupkgDetails = retrieveNupkgDetails(library);
        String nupkgName =nupkgDetails.getKey();
        String nupkgFilePath = nupkgDetails.getValue();
        // Runs for every package, so the last non-empty argument decides the platform used in
        // runtime dll matching.
        populateDotnetVersionAndPlatform(dotNetVersionAndPlatform);
        // Null tells collectDependencies that this nupkg was already handled in the current call.
        if (nupkgFilePath != null && projectPathsToDependencies.containsKey(nupkgFilePath)) {
            return null;
        }

        DependencyInfo result;
        // A nupkg cached from an earlier call is cloned and registered for this call, keeping its
        // hashes and file fields from the first build.
        if (nupkgFilePath != null && (pathsToDependencies.containsKey(nupkgFilePath))) {
            result = DependencyInfoUtils.shallowPartialClone(pathsToDependencies.get(nupkgFilePath));

            populateModulesToPaths(result, target, library, dependencyKey);
            projectPathsToDependencies.put(nupkgFilePath, result);
        } else {
            result = new DependencyInfo();
            result.setGroupId(nameAndVersion[0]);
            result.setArtifactId(nameAndVersion[0]);
            result.setVersion(nameAndVersion[1]);
            result.setFilename(nupkgName);
            result.setSystemPath(nupkgFilePath);
            result.setDependencyFile(bomFile);
            result.setLanguageVersion(framework);
            populateDependencySha(result, nupkgFilePath);
            // Without a located nupkg nothing is cached, so the same package is built and hashed
            // anew each time it appears.
            if (nupkgFilePath != null) {
                pathsToDependencies.put(nupkgFilePath, result);
                projectPathsToDependencies.put(nupkgFilePath, result);
            }
            populateModulesToPaths(result, target, library, dependencyKey);
        }
        
        // Applied to both new and reused entries.
        setDependencyType(result, target);
        
        return result;
    }

	/**
	 * Only non-system packages are typed NUGET; a system package keeps whatever type the object
	 * already had.
	 */
	private void setDependencyType(DependencyInfo result,AssetsTarget target) {
		boolean isSystemPackage =isSystemPackage(target);
		if(!isSystemPackage) {
			result.setDependencyType(DependencyType.NUGET);
		}
		
	}

	private void populateDotnetVersionAndPlatform(String dotNetVersionAndPlatform) {
			// The text before the first ':' becomes the platform and the text after it the
			// version; an empty argument leaves the previous values in place.
			if(!dotNetVersionAndPlatform.equals("")) {
				dotnetVersion = dotNetVersionAndPlatform.substring(dotNetVersionAndPlatform.indexOf(':')+1);
				dotnetPlatform= dotNetVersionAndPlatform.substring(0, dotNetVersionAndPlatform.indexOf(':'));
			}
		}
	
	
	/**
	 * @param library
	 * @return nupkg name and path
	 */
	private Pair<String, String> retrieveNupkgDetails(AssetsLibrary library) {
        Pair<String, String> nupkg = null;
        if (library != null && library.getFiles() != null) {
            // Only the first entry ending in ".nupkg.sha512" is used.
            Optional<String> first = library.getFiles().stream().filter(f -> f.endsWith(DOT_NUPKG_SHA)).findFirst();
            if (first.isPresent()) {
                String nupkgName = first.get();
                // E.g. "serilog.2.10.0.nupkg.sha512" gives "serilog.2.10.0.nupkg", which is then
                // looked for under each package folder plus the library's path.
                nupkgName = nupkgName.substring(0, nupkgName.lastIndexOf('.'));
                for (String path : nugetPackagesPath) {
                    Path nupkgPath = Paths.get(path, library.getPath(), nupkgName);
                    String nupkgFilePath = nupkgPath.toAbsolutePath().toString();

                    File file = new File(nupkgFilePath);
                    if (file.exists()) {
                        nupkg = new Pair<>(nupkgName, nupkgFilePath);
                        break;
                    }
                }
            }
        }

        // A (null, null) pair means no nupkg file exists on disk, which later skips hashing and
        // caching.
        if (nupkg == null) {
            nupkg = new Pair<>(null, null);
        }

        return nupkg;
    }

    /**
     * Each hash is tried on its own and failures are only logged, so a dependency can end up with
     * either, both or neither.
     */
    private void populateDependencySha(DependencyInfo dependencyInfo, String nupkgFilePath) {
        try {
            if (nupkgFilePath != null) {
                dependencyInfo.setSha1(hashCalculator.calculateSHA1(new File(nupkgFilePath)));
            }
        } catch (Exception e) {
            logger.debug("Failed calculating Sha1 for {}", nupkgFilePath, e);
        }
        try {
            // Computed from the lowercased name, version and the NUGET type alone, so it exists
            // even when no nupkg file was found.
            String additionalSha1 = hashCalculator.calculateSha1ByNameVersionAndType(dependencyInfo.getArtifactId().toLowerCase(), dependencyInfo.getVersion(), DependencyType.NUGET);
            dependencyInfo.setAdditionalSha1(additionalSha1);
            dependencyInfo.addChecksum(ChecksumType.ADDITIONAL_SHA1,additionalSha1);
        } catch (Exception e) {
            logger.debug("Failed calculating AdditionalSha1 for {} {}", dependencyInfo.getArtifactId(), dependencyInfo.getVersion(), e);
        }
    }

	private void populateModulesToPaths(DependencyInfo dependencyInfo, AssetsTarget target, AssetsLibrary library, String nupkgNamePath) {
        if (!isImpactAnalysisEnabled) {
            return;
        }
        if (target == null) return;

        boolean isSkippedAlready = false;

        //Remove first the existing value in dependencyInfo
        Map<String, String> modulesToPaths = dependencyInfo.getDependencyModulesToPaths();
        // Cleared first so a cloned cache entry gets the paths for this target, not the ones from
        // its earlier build.
        modulesToPaths.clear();
        Set<String> relatedFiles = new HashSet<>();

        if (target.getCompile() != null) {
            relatedFiles.addAll(target.getCompile().keySet());
        }
        if (target.getRuntime() != null) {
            relatedFiles.addAll(target.getRuntime().keySet());
        }
        if (target.getResource() != null) {
            relatedFiles.addAll(target.getResource().keySet());
        }
		if(target.getRuntimeTargets() != null) {
			relatedFiles.addAll(target.getRuntimeTargets().keySet());
		}
        if (CollectionUtils.isNotEmpty(relatedFiles)) {
            for (String file : relatedFiles) {
                // With several asset paths, a non-binary path is skipped only if the previous one
                // was not skipped; e.g. two "_._" entries have the first skipped and the second
                // searched as a runtime dll, and which comes first follows HashSet order.
                if (relatedFiles.size() > 1 && (!isFileExtension(file) && !isSkippedAlready)) {
                    isSkippedAlready =true;
                    continue;
                }
                isSkippedAlready = false;
                if (isFileExtension(file)) {
                	setModulesToPath(modulesToPaths, nupkgNamePath, file);
					
					// For a project reference, the compiled dll is searched for in the referenced
					// project's folder, resolved from the bom file's folder and the library path.
					if (PROJECT.equals(target.getType())) {

						Path baseProj = Paths.get(dependencyInfo.getDependencyFile()).getParent();
						String referencedProject = baseProj.resolve(library.getPath()).getParent().normalize()
								.toString();
						String fileSimpleName = new File(file).getName();
						String fullPath = searchProjectReferenceDLL(referencedProject, fileSimpleName);
						if(new File (fullPath).isFile()) {
							modulesToPaths.put(file, fullPath);
							// A found project dll ends the mapping, leaving the remaining asset
							// paths unprocessed.
							return;
						}
						
					}
                } 
                else if(OsUtils.isWindows()) {
            		String runTimeDLLPath =searchRunTimeDLL(nupkgNamePath);
            		if (runTimeDLLPath != null) {
            			File fileExist = new File (runTimeDLLPath);
            			if(fileExist.exists()) {
            				modulesToPaths.put(nupkgNamePath, runTimeDLLPath);
            				logger.debug("Chosen dependency file found location: {}.",runTimeDLLPath);                    			
            			}
            		}
        		}
            }
        } else {
            //search for .dll file
            checkForLibraryDllFile(modulesToPaths, library, nupkgNamePath);
        }
    }
    
    
	/**
	 * Used when the target lists no asset paths; every dll in the library's files is located, and
	 * the placeholder pair is stored when none was found.
	 */
	private void checkForLibraryDllFile(Map<String, String> modulesToPaths, AssetsLibrary library, String nupkgNamePath) {
        if (CollectionUtils.isEmpty(library.getFiles())) {
            return;
        }
        for (String file : library.getFiles()) {
            if (file.endsWith(DLL_EXTENSION)) {
            	setModulesToPath(modulesToPaths, nupkgNamePath, file);
            }
        }
        if(modulesToPaths.size()==0) {
        	modulesToPaths.put(PLACEHOLDER_NAME_CONVENTION, PLACEHOLDER_NAME_CONVENTION);
        }
    }

	private void setModulesToPath(Map<String, String> modulesToPaths, String nupkgNamePath, String file) {
		for (String path : nugetPackagesPath) {
		    Path nupkgPath;
		    if (!OsUtils.isWindows()) {
		        // Off Windows, only the package key is lowercased, as NuGet lays it out on disk;
		        // the folder and the file part are kept. The first folder holding the file wins,
		        // and no match adds nothing.
		        nupkgPath = Paths.get(path, nupkgNamePath.toLowerCase(), file);
		    } else {
		        nupkgPath = Paths.get(path, nupkgNamePath, file);
		    }
		    // E.g. folder "/home/u/.nuget/packages", key "Serilog/2.10.0" and file
		    // "lib/net5.0/Serilog.dll" give
		    // "/home/u/.nuget/packages/serilog/2.10.0/lib/net5.0/Serilog.dll" off Windows.
		    String fullPath = nupkgPath.toAbsolutePath().toString();
		    if (new File(fullPath).exists()) {
		        modulesToPaths.put(file, fullPath);
		        break;
		    }
		}
	}

	/**
	 * Prefers the first match whose path contains "bin", otherwise the first match.
	 */
	private String searchProjectReferenceDLL(String scanFolder, String fileToSearch) {
		String returnValue = "";
		String[] directoryContent = filesScanner.getDirectoryContent(scanFolder, new String[] { PRE_REGEX_DIR+fileToSearch },
				new String[] {}, false, false, false);
		if (directoryContent != null && directoryContent.length > 0) {
			returnValue = directoryContent[0];
			for (String path : directoryContent) {
				if (path.contains("bin")) {
					returnValue = path;
					break;
				}
			}
		}
		// With no match returnValue stays empty and the folder itself is returned, which the
		// isFile check in populateModulesToPaths rejects.
		return Paths.get(scanFolder, returnValue).toString();
	}
	
	
	 private boolean isFileExtension(String file) {
    	return file.endsWith(DLL_EXTENSION) || file.endsWith(SO_EXTENSION) || file.endsWith(DYLIB_EXTENSION);
	}
	    
    
    /**
     * The argument is a "Name/Version" key; the version is used to pick among dotnet runtime
     * matches before the assembly cache is searched.
     */
    private String searchRunTimeDLL(String file){
    	String path;
		String version = file.substring(file.indexOf(SLASH)+1); 
		file= file.substring(0, file.indexOf(SLASH));
		if(file.contains(RUNTIME_NATIVE)) {
			// E.g. "runtime.native.System.IO.Compression" becomes "/System.IO.Compression", so the
			// pattern requires a folder boundary before the name.
			file= SLASH+file.substring(file.indexOf(RUNTIME_NATIVE)+RUNTIME_NATIVE.length()+1);	
		}
		file= PRE_REGEX+file+".dll";
		path = getPathFromDotNetPath(file,version);		
		if(path == null) {
			path =getPathFromGAC(file);
		}
		return path;		
	}


	private String getPathFromGAC(String file) {
		String[] directoryContent = filesScanner.getDirectoryContent(WIN_ASSEMBLIES_DIR, new String[] { file },
				new String[] {}, false, false, false);
		// Returns the first match as the scanner reports it, or null when there is none.
		if (directoryContent.length == 0)
			return null;
		return directoryContent[0];
	}

	private String getPathFromDotNetPath(String file, String version) {
		String dllPath= null;
		// Each runtime root is scanned in map order; the first root with an acceptable match wins.
		for(String dirPath:runTimePaths.values()) {
			String[] directoryContent = filesScanner.getDirectoryContent(dirPath, new String[] { file }, new String [] {}, false, false, false);
			if(directoryContent.length <=0) {
				continue;
			}
			String path = determineCorrectPath(directoryContent,version);
			if(path != null) {
				// Plain string concatenation, which relies on the stored root ending in a
				// separator, as the values built in detectDotnetAssembliesDir do.
				dllPath=dirPath+path;
				break;
			}
		}
		return dllPath;
	}

	/**
	 * Returns the first match whose embedded version passes the version check and, unless the
	 * platform mentions netstandard, whose path also contains the platform text.
	 */
	private String determineCorrectPath(String[] directoryContent, String version) {
		for(String dirContent:directoryContent) {
			String extractedVersion = extractVersion(dirContent);
			if(version!=null) {
				boolean isVersionValid= isVersionValid(version,extractedVersion);
				
				if(!dotnetPlatform.contains(NET_STANDARD)) {
					// Dots are removed and the path lowercased first, e.g.
					// "Microsoft.NETCore.App\6.0.1" becomes "microsoftnetcoreapp\601", so the
					// platform text must be dotless and lowercase to match.
					String dirContentUpdated=dirContent.replace(".", "").toLowerCase();
					if(isVersionValid && dirContentUpdated.contains(dotnetPlatform)) {
						return dirContent;
					}
				}
				else {
					if(isVersionValid) {
						return dirContent;
					}	
				}	
			}
		}
		return null;
	}


	private boolean isVersionValid(String version, String extractedVersion) {
		// Wraps both values as single-element lists for NugetDependencyResolver, found version
		// first, requested version second.
		return NugetDependencyResolver.versionLogicValidation(Collections.singletonList(extractedVersion), Collections.singletonList(version));
	}


	private String extractVersion(String dirContent) {
		 String version;
		Pattern pattern = Pattern.compile(VERSION_REGEX);
		Matcher matcher = pattern.matcher(dirContent);
		if (matcher.find())
		{
			// Takes the text from the match start to the next separator, e.g.
			// "shared\Microsoft.NETCore.App\6.0.1\System.Runtime.dll" yields "6.0.1" on Windows.
			String subString = dirContent.substring(matcher.start());
			version = subString.substring(0, subString.indexOf(File.separator));
		}
		else version = null;
		return version;
	}
	
	/**
	 * Attaches a child tree to every top-level dependency, starting each tree's visited set with
	 * the root's own name.
	 */
	private void buildHierarchyTree(List<DependencyInfo> dependencies, Map<DependencyInfo, Set<String>> subDependenciesMap, Map<String, DependencyInfo> idsToDependencies) {
        logger.debug("NugetAssetsJsonCollector - buildHierarchyTree - START");
        for (DependencyInfo direct : dependencies) {
            Set<String> resolvedDependencies = new HashSet<>();
            resolvedDependencies.add(direct.getArtifactId());
            Set<String> childrenNames = subDependenciesMap.get(direct);
            List<DependencyInfo> children = buildHierarchyTree(childrenNames, idsToDependencies, subDependenciesMap, resolvedDependencies);
            direct.setChildren(children);
        }
        logger.debug("NugetAssetsJsonCollector - buildHierarchyTree - END - tree size: {}", DependencyInfoUtils.countTreeSize(dependencies));
    }

    private List<DependencyInfo> buildHierarchyTree(Set<String> childrenNames, Map<String, DependencyInfo> idsToDependencies, Map<DependencyInfo, Set<String>> subDependenciesMap,
                                                    Set<String> resolvedDependencies) {

        List<DependencyInfo> children = new LinkedList<>();
        if (childrenNames != null) {
            for (String childName : childrenNames) {
                // The visited set spans the whole tree of one top-level dependency, so a package
                // appears at most once under it and cycles end.
                if (!resolvedDependencies.contains(childName) && idsToDependencies.containsKey(childName)) {
                    // Each tree node is a clone, so one package can sit in several trees without
                    // sharing children lists.
                    DependencyInfo childDependencyInfo = DependencyInfoUtils.shallowPartialClone(idsToDependencies.get(childName));
                    resolvedDependencies.add(childName);
                    children.add(childDependencyInfo);
                    // The clone is the lookup key, so finding its child names relies on
                    // DependencyInfo equality treating the clone like the stored original; no
                    // match gives no children.
                    List<DependencyInfo> subChildren = buildHierarchyTree(subDependenciesMap.get(childDependencyInfo), idsToDependencies, subDependenciesMap, resolvedDependencies);
                    childDependencyInfo.setChildren(subChildren);
                }
            }
        }

        return children;
    }
}
