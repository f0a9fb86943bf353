// Placeholder: the resource generator (being written).
public class Generator { public static void main(String[] a) throws Exception { new java.io.File(a[1]).mkdirs(); } }
