// Stand-in for the host's API: a named hash function.
package org.sonatype.nexus.common.hash;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

@SuppressWarnings("deprecation")
public class HashAlgorithm
{
  public static final HashAlgorithm MD5 = new HashAlgorithm("md5", Hashing.md5());

  public static final HashAlgorithm SHA1 = new HashAlgorithm("sha1", Hashing.sha1());

  public static final HashAlgorithm SHA256 = new HashAlgorithm("sha256", Hashing.sha256());

  public static final HashAlgorithm SHA512 = new HashAlgorithm("sha512", Hashing.sha512());

  private final String name;

  private final HashFunction function;

  public HashAlgorithm(final String name, final HashFunction function) {
    this.name = name;
    this.function = function;
  }

  public String name() {
    return name;
  }

  public HashFunction function() {
    return function;
  }

  @Override
  public String toString() {
    return name;
  }
}
