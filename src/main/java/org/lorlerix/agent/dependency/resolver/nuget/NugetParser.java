/*
 * Parses NuGet files into the model classes: JSON files through Gson, and csproj and
 * packages.config files through a DOM parse walked with getElementsByTagName. Each public method
 * logs a warning and returns null when reading or parsing fails, so callers see null rather than
 * an exception.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import com.google.gson.Gson;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.lorlerix.agent.dependency.resolver.nuget.model.assets.ProjectAssets;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.Csproj;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.ItemGroup;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.PackageReference;
import org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig.PackageData;
import org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig.PackagesConfig;
import org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig.PackagesLockJson;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Reads NuGet's files; a file that cannot be read or parsed gives null.
 */
public class NugetParser {

    private static final Logger logger = LoggerFactory.getLogger(NugetParser.class);

    public ProjectAssets parseAssetsJson(String path) {
        return parseJson(path, ProjectAssets.class);
    }

    public PackagesLockJson parsePackagesLockJson(String path) {
        return parseJson(path, PackagesLockJson.class);
    }

    public PackagesConfig parsePackagesConfig(String path) {
        Document document = parseXml(path);
        if (document == null) {
            return null;
        }
        PackagesConfig packagesConfig = new PackagesConfig();
        // DOM getAttribute returns an empty string for a missing attribute, so a package element
        // without a version gives "" here, not null.
        forEachElement(document.getElementsByTagName("package"), element -> packagesConfig.getPackageList().add(
                new PackageData(element.getAttribute("id"), element.getAttribute("version"), element.getAttribute("targetFramework"))));
        return packagesConfig;
    }

    public Csproj parseCsproj(String path) {
        Document document = parseXml(path);
        if (document == null) {
            return null;
        }
        Csproj csproj = new Csproj();
        // getElementsByTagName matches descendants at any depth in document order, so nested
        // elements are collected too, and each ItemGroup keeps the order of its elements.
        forEachElement(document.getElementsByTagName("ItemGroup"), group -> {
            ItemGroup itemGroup = new ItemGroup();
            forEachElement(group.getElementsByTagName("PackageReference"), reference -> itemGroup.getPackagesReference().add(toReference(reference)));
            forEachElement(group.getElementsByTagName("ProjectReference"), reference -> itemGroup.getProjectReference().add(toReference(reference)));
            csproj.getItemGroups().add(itemGroup);
        });
        return csproj;
    }

    private PackageReference toReference(Element element) {
        // the version is an attribute or a child element
        String version = element.getAttribute("Version");
        // The Version attribute wins; the trimmed text of the first Version child is used only
        // when the attribute is missing or empty.
        NodeList versionElements = element.getElementsByTagName("Version");
        if (StringUtils.isEmpty(version) && versionElements.getLength() > 0) {
            version = versionElements.item(0).getTextContent().trim();
        }
        // Blank values become null. For example, <PackageReference Include="Foo"><Version> 1.2.3
        // </Version></PackageReference> gives include "Foo", update null and version "1.2.3".
        return new PackageReference(StringUtils.trimToNull(element.getAttribute("Include")),
                StringUtils.trimToNull(element.getAttribute("Update")), StringUtils.trimToNull(version));
    }

    private void forEachElement(NodeList nodes, Consumer<Element> consumer) {
        for (int i = 0; i < nodes.getLength(); i++) {
            // Only element nodes are passed on, cast to Element.
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                consumer.accept((Element) nodes.item(i));
            }
        }
    }

    private Document parseXml(String path) {
        try {
            // A new default factory is made on each call; a missing file or malformed XML lands in
            // the catch below.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
        } catch (Exception e) {
            logger.warn("Failed parsing {}: {}", path, e.getMessage());
            return null;
        }
    }

    private <T> T parseJson(String path, Class<T> type) {
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            // Gson returns null for an empty file, and callers treat that like a failure.
            return new Gson().fromJson(reader, type);
        } catch (Exception e) {
            logger.warn("Failed parsing {}: {}", path, e.getMessage());
            return null;
        }
    }
}
