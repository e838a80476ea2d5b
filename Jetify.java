// Run by prepare-android.sh: writes an AndroidX copy of an AAR built on the old support library
// (classes and layouts), as Android's own build does with such a library. It writes nothing for
// an AAR that names no support-library class, such as one it converted already.
//     java -cp <class path with jetifier-processor> Jetify.java <in.aar> <out.aar>
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) {
        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null)
            .transform2(Set.of(new FileMapping(new File(args[0]), new File(args[1]))), false, true);
    }
}
