// Stand-in for the host's API: the unit of work of the current thread, holding its open transaction.
package org.sonatype.nexus.transaction;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

public class UnitOfWork
{
  private static final ThreadLocal<Deque<UnitOfWork>> CURRENT = ThreadLocal.withInitial(ArrayDeque::new);

  private final Supplier<?> db;

  private Object tx;

  private UnitOfWork(final Supplier<?> db) {
    this.db = db;
  }

  public static void begin(final Supplier<?> db) {
    CURRENT.get().push(new UnitOfWork(db));
  }

  public static void end() {
    CURRENT.get().pop();
  }

  public static boolean isActive() {
    return !CURRENT.get().isEmpty();
  }

  /**
   * The transaction of the current unit of work, opened on first use.
   */
  @SuppressWarnings("unchecked")
  public static <T> T currentTx() {
    UnitOfWork work = CURRENT.get().peek();
    if (work == null) {
      throw new IllegalStateException("No unit of work");
    }
    if (work.tx == null) {
      work.tx = work.db.get();
    }
    return (T) work.tx;
  }
}
