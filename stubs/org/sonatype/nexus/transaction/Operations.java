// Stand-in for the host's API: runs a block in a unit of work, beginning one when none is open.
package org.sonatype.nexus.transaction;

import java.util.function.Supplier;

public class Operations<E extends Exception>
{
  private final Supplier<?> db;

  public Operations() {
    this(null);
  }

  private Operations(final Supplier<?> db) {
    this.db = db;
  }

  public <X extends Exception> Operations<X> throwing(final Class<X> exceptionType) {
    return new Operations<>(db);
  }

  public Operations<E> withDb(final Supplier<?> db) {
    return new Operations<>(db);
  }

  /**
   * This stub only begins and ends a unit of work, with no commit, rollback or retry, unlike
   * Nexus, which wraps the block in a transaction.
   */
  public <T> T call(final Operation<T, E> operation) throws E {
    boolean begun = db != null && !UnitOfWork.isActive();
    if (begun) {
      UnitOfWork.begin(db);
    }
    try {
      return operation.call();
    }
    finally {
      if (begun) {
        UnitOfWork.end();
      }
    }
  }

  public void run(final Block<E> block) throws E {
    call(() -> {
      block.run();
      return null;
    });
  }

  public interface Block<E extends Exception>
  {
    void run() throws E;
  }

  public interface Operation<T, E extends Exception>
  {
    T call() throws E;
  }
}
