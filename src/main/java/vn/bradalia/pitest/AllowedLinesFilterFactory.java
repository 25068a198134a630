/*
 * Adds a PIT mutation filter that keeps only mutations on listed source lines. Creating the
 * interceptor reads the allowed-lines file once into a map from package-qualified source path to
 * inclusive line ranges. The map is handed to the filter, which checks each mutation's file and
 * line against it. Mutations in files missing from the map are all dropped. The feature is off by
 * default and cannot be created without the allowed parameter.
 */
package vn.bradalia.pitest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.pitest.bytecode.analysis.ClassTree;
import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.build.InterceptorType;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.build.MutationInterceptorFactory;
import org.pitest.mutationtest.engine.Mutater;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.plugin.Feature;
import org.pitest.plugin.FeatureParameter;

/**
 * Restricts PIT to the lines listed in an allowed-lines file.
 *
 * <p>Each non-blank, non-comment row is {@code file<TAB>first<TAB>last}, where
 * {@code file} is the source file path including its package directory.
 * Mutations whose line falls in none of the ranges of their file are dropped.
 */
public final class AllowedLinesFilterFactory implements MutationInterceptorFactory {

    private static final FeatureParameter ALLOWED = FeatureParameter.named("allowed")
            .withDescription("path to allowed_lines.tsv written by bradalia");

    @Override
    public String description() {
        return "bradalia allowed-lines filter";
    }

    @Override
    public Feature provides() {
        return Feature.named("BRADALIA_LINES")
                .withOnByDefault(false)
                .withDescription(description())
                .withParameter(ALLOWED);
    }

    @Override
    public MutationInterceptor createInterceptor(InterceptorParameters params) {
        // A missing allowed parameter fails interceptor creation with an IllegalArgumentException
        // instead of filtering nothing.
        String path = params.getString(ALLOWED)
                .orElseThrow(() -> new IllegalArgumentException(
                        "BRADALIA_LINES needs allowed[< file>]"));
        return new Filter(read(Path.of(path)));
    }

    /**
     * A row such as "com/x/A.java<TAB>10<TAB>12" adds the range [10,12] under key com/x/A.java.
     * Repeated paths accumulate ranges. Non-numeric bounds throw NumberFormatException.
     */
    static Map<String, List<int[]>> read(Path file) {
        try {
            Map<String, List<int[]>> ranges = new HashMap<>();
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                // String.split drops trailing empty fields, so a row ending in a tab with an empty
                // last field yields two fields and is rejected.
                String[] f = line.split("\t");
                if (f.length != 3) {
                    throw new IllegalArgumentException("bad allowed_lines row: " + line);
                }
                ranges.computeIfAbsent(f[0], k -> new ArrayList<>())
                        .add(new int[]{Integer.parseInt(f[1]), Integer.parseInt(f[2])});
            }
            return ranges;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static final class Filter implements MutationInterceptor {
        private final Map<String, List<int[]>> ranges;

        Filter(Map<String, List<int[]>> ranges) {
            this.ranges = ranges;
        }

        @Override
        public InterceptorType type() {
            return InterceptorType.FILTER;
        }

        /**
         * The range map is shared across all classes and never changed, so no per-class setup is
         * needed.
         */
        @Override
        public void begin(ClassTree clazz) {
        }

        @Override
        public Collection<MutationDetails> intercept(
                Collection<MutationDetails> mutations, Mutater m) {
            // Returns a new list and leaves the input collection untouched.
            return mutations.stream().filter(this::allowed).collect(Collectors.toList());
        }

        boolean allowed(MutationDetails d) {
            String pkg = d.getClassName().getPackage().asInternalName();
            // Builds the same key form as the file rows: class com.x.A with filename A.java gives
            // com/x/A.java, and a class in the default package gives just A.java.
            String file = pkg.isEmpty() ? d.getFilename() : pkg + "/" + d.getFilename();
            int line = d.getLineNumber();
            for (int[] r : ranges.getOrDefault(file, List.of())) {
                if (line >= r[0] && line <= r[1]) {
                    return true;
                }
            }
            // Reached when no range matches or the file has no entry at all.
            return false;
        }

        @Override
        public void end() {
        }
    }
}
