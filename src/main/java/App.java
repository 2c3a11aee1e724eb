/**
 * Plain log lines of the online code, written to the standard output.
 */
public final class App
{
	/**
	 * Prints one line per call; println adds the line end itself.
	 */
	public static void log(String line)
	{
		System.out.println(line);
	}
}
