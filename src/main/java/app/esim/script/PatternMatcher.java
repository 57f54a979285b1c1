package app.esim.script;

import app.cos.task.COSTask;
import app.transport.PatchLogger;

public class PatternMatcher
{
  public PatchLogger logger = null;
  
  /**
   * Strips spaces and lowercases both strings, then tries an exact match. Failing that, * becomes
   * any run of word characters, ? one word character, and { quantifies a word character. So "AB*"
   * matches "ab12" but not "ab-1". Other regex characters pass through unchanged.
   */
  public boolean isMatching2(String content,String pattern)
  {
    boolean verdict = false;

    // A null content or pattern gives false and logs nothing.
    if ((content != null) && (pattern != null))
    {
      // On supprime les espaces
      String local = content.replace(" ", "").toLowerCase().trim();

      // On supprime les espaces du pattern
      String localPattern = pattern.replace(" ", "").toLowerCase().trim();

      if (local.compareToIgnoreCase(localPattern) == 0)
      {
        verdict = true;
      }
      else
      {
        // Suppression des "**" dans le pattern
        localPattern = localPattern.replace("**", "*").replace("?*", "*").replace("*?", "*");

        // Remplacer le { par \w{
        localPattern = localPattern.replace("{", "\\w{");

        // Remplacement du * par \w*
        localPattern = localPattern.replace("*", "\\w*");

        // Remplacement du ? par \w
        localPattern = localPattern.replace("?", "\\w");

        // Ajout du prefixe ^
        localPattern = "^" + localPattern;

        // Compilation en regex
        java.util.regex.Pattern aPattern = java.util.regex.Pattern.compile(localPattern);

        // Application de la regex sur la chaine a traiter
        java.util.regex.Matcher aMatcher = aPattern.matcher(local);

        // On regarde si on a une correspondance avec le pattern
        verdict = aMatcher.matches();
      }

      // Affichage du resultat du pattern

      String text = String.format("isMatching('%s','%s') => %s", content, pattern, (verdict == true) ? "Yes" : "No");

      // A logger that is not a LogPatcherWrapper makes this cast throw ClassCastException.
      if (logger != null)
      {
        ((COSTask.LogPatcherWrapper) logger).writeLog(2, text);
      }
    }

    return verdict;

  }
}
