-- The replicator's own tables in a business database; loads on PostgreSQL and MariaDB.
-- The messages to replicate: content holds the facts (<FACTS><NEW_FACT .../></FACTS>).
CREATE TABLE replica_msg (autonum INTEGER PRIMARY KEY, msguid VARCHAR(100) NOT NULL, content TEXT NOT NULL);
-- The destinations of each replicator: the database (ip, bns, port) and application server port of each.
CREATE TABLE destino_replica (num_replicator INTEGER NOT NULL, destination VARCHAR(100) NOT NULL, ip VARCHAR(100) NOT NULL,
  bns INTEGER NOT NULL, port INTEGER NOT NULL, port_jboss INTEGER NOT NULL, PRIMARY KEY (num_replicator, destination));
-- The rows of replica_msg that each replicator has sent.
CREATE TABLE enviado_replica (num_replicator INTEGER NOT NULL, autonum INTEGER NOT NULL, msguid VARCHAR(100) NOT NULL,
  PRIMARY KEY (num_replicator, autonum));
