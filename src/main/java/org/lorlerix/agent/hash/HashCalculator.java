/*
 * Computes lowercase hex SHA-1 digests in two ways: of a file's bytes, streamed through a digest,
 * or of an underscore-joined coordinate string encoded as UTF-8, so a dependency without a file
 * still gets a repeatable identifier. Each call creates its own MessageDigest, so calls share no
 * state.
 */
package org.lorlerix.agent.hash;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.lorlerix.agent.api.model.DependencyType;

/**
 * Hex SHA-1 of files, and of the coordinates of dependencies whose files are unknown.
 */
public class HashCalculator {

    public String calculateSHA1(File file) throws IOException {
        MessageDigest digest = newSha1Digest();
        // The DigestInputStream updates the digest as bytes pass through it, and copying to a null
        // output exists only to pull every byte through; the try block closes the file before the
        // digest is read.
        try (InputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), digest)) {
            IOUtils.copy(in, NullOutputStream.INSTANCE);
        }
        return toHex(digest.digest());
    }

    public String calculateSha1ByNameVersionAndType(String name, String version, DependencyType type) throws IOException {
        // For example, name "lib", version "1.0" and a type give "lib_1.0_" followed by the type's
        // string form.
        return calculateSha1(name + "_" + version + "_" + type);
    }

    public String calculateSha1ByGAVCoordinatesAndType(String groupId, String artifactId, String version, DependencyType type) throws IOException {
        return calculateSha1(groupId + "_" + artifactId + "_" + version + "_" + type);
    }

    private String calculateSha1(String text) throws IOException {
        return toHex(newSha1Digest().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private MessageDigest newSha1Digest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // A JVM without SHA-1 surfaces as the IOException that callers already handle.
            throw new IOException(e);
        }
    }

    private String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // "%02x" pads each byte to two digits and prints negatives unsigned, so -1 gives "ff"
            // and a 20-byte digest gives 40 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
