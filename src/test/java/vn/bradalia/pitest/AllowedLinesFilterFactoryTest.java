/*
 * Tests a PIT mutation interceptor, registered under the feature name bradalia_lines, that reads a
 * tab-separated file of path, first line and last line rows and keeps only mutations whose source
 * path and line fall in a listed range. Each test writes rows to a temporary file, builds a
 * feature string that points at it, finds the factory through ServiceLoader and runs intercept on
 * hand-made mutations.
 */
package vn.bradalia.pitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.StreamSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.build.MutationInterceptorFactory;
import org.pitest.mutationtest.engine.Location;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.mutationtest.engine.MutationIdentifier;
import org.pitest.plugin.FeatureParser;

public class AllowedLinesFilterFactoryTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterward, so row files never leak
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Finds the factory as PIT does and creates the interceptor from a user's feature string. */
    private static MutationInterceptor create(String feature) {
        // orElseThrow fails the test at once if no provider on the classpath reports the name
        // bradalia_lines.
        MutationInterceptorFactory factory = StreamSupport
                .stream(ServiceLoader.load(MutationInterceptorFactory.class).spliterator(), false)
                .filter(f -> f.provides().name().equals("bradalia_lines"))
                .findFirst().orElseThrow();
        // Only the parsed feature setting is supplied; the remaining five constructor arguments
        // are passed as null.
        return factory.createInterceptor(new InterceptorParameters(
                new FeatureParser().parseFeatures(List.of(feature)).get(0),
                null, null, null, null, null));
    }

    private static MutationDetails mutation(String clazz, String file, int line) {
        // Method name and descriptor are fixed; only class, file and line vary, and the line also
        // serves as the mutation index.
        Location where = Location.location(ClassName.fromString(clazz), "m", "()V");
        return new MutationDetails(new MutationIdentifier(where, line, "M"), file, "d", line, 0);
    }

    private String allowed(String rows) throws Exception {
        Path file = tmp.newFile().toPath();
        Files.writeString(file, rows);
        // Feature syntax is +NAME(key[value]), so the temporary file's path becomes the allowed
        // parameter.
        return "+BRADALIA_LINES(allowed[" + file + "])";
    }

    @Test
    public void keepsOnlyMutationsOnAllowedLinesInIncomingOrder() throws Exception {
        MutationInterceptor filter = create(allowed("# comment\n\n"
                + "com/acme/Foo.java\t10\t12\n"
                + "com/acme/Foo.java\t20\t20\n"
                + "Bare.java\t5\t5\n"
                + "com/acme/Bar.java\t9\t3\n"));
        MutationDetails foo20 = mutation("com.acme.Foo", "Foo.java", 20);
        MutationDetails foo10 = mutation("com.acme.Foo", "Foo.java", 10);
        MutationDetails foo12 = mutation("com.acme.Foo", "Foo.java", 12);
        MutationDetails bare = mutation("Bare", "Bare.java", 5);
        List<MutationDetails> in = List.of(foo20,
                mutation("com.acme.Foo", "Foo.java", 13),
                foo10, foo12,
                mutation("com.acme.Foo", "Foo.java", 9),
                bare,
                mutation("com.acme.Bar", "Bar.java", 5),
                mutation("com.acme.Baz", "Baz.java", 10));
        // Output keeps input order: foo20 comes before foo10 even though its row is later in the
        // file.
        assertEquals(List.of(foo20, foo10, foo12, bare),
                filter.intercept(in, null));
    }

    @Test
    public void rejectsMissingPathAndBadRows() throws Exception {
        // A feature with no allowed parameter must fail at creation with this message.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> create("+BRADALIA_LINES"))
                .getMessage().contains("BRADALIA_LINES needs allowed"));
        // A row with only two fields must be rejected when the interceptor is created.
        String bad = allowed("Foo.java\t1\n");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> create(bad))
                .getMessage().contains("bad allowed_lines row"));
    }
}
