public class DataBuilder { public static void main(String[] a) {} }
