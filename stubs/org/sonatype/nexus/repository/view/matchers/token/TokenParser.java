// Stand-in for the host's API: parses a path against a template such as /{id}/{version} or {name:regex}.
package org.sonatype.nexus.repository.view.matchers.token;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class TokenParser
{
  private static final String DEFAULT_REGEX = "[^/]+";

  private final String template;

  private final Pattern pattern;

  private final List<String> names = new ArrayList<>();

  public TokenParser(final String template) {
    this.template = template;
    StringBuilder regex = new StringBuilder();
    StringBuilder literal = new StringBuilder();
    int i = 0;
    while (i < template.length()) {
      char c = template.charAt(i);
      if (c != '{') {
        literal.append(c);
        i++;
        continue;
      }
      if (literal.length() > 0) {
        regex.append(Pattern.quote(literal.toString()));
        literal.setLength(0);
      }
      int depth = 1;
      int end = i + 1;
      while (depth > 0) {
        char e = template.charAt(end);
        if (e == '{') {
          depth++;
        }
        else if (e == '}') {
          depth--;
        }
        end++;
      }
      String token = template.substring(i + 1, end - 1);
      int colon = token.indexOf(':');
      names.add(colon < 0 ? token : token.substring(0, colon));
      regex.append('(').append(colon < 0 ? DEFAULT_REGEX : token.substring(colon + 1)).append(')');
      i = end;
    }
    if (literal.length() > 0) {
      regex.append(Pattern.quote(literal.toString()));
    }
    this.pattern = Pattern.compile(regex.toString());
  }

  public String getTemplate() {
    return template;
  }

  /**
   * The tokens of the path, or null when the path doesn't match the template.
   */
  @Nullable
  public Map<String, String> parse(final String path) {
    java.util.regex.Matcher matcher = pattern.matcher(path);
    if (!matcher.matches()) {
      return null;
    }
    Map<String, String> tokens = new LinkedHashMap<>();
    for (int n = 0; n < names.size(); n++) {
      tokens.put(names.get(n), matcher.group(n + 1));
    }
    return tokens;
  }
}
