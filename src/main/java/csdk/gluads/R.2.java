package csdk.gluads;

public final class R {
    private R() {
    }

    public static final class style {

        public static int CustomProgressBar = 2131951782;


        private style() {
        }
    }

}
