-- Stand-in for what the application server creates in a business database (PostgreSQL): the class
-- and property tables that DataBaseMap reads, and the tables that ImportImages and Replica query.
CREATE TABLE clase (idto INTEGER PRIMARY KEY, name VARCHAR(100) NOT NULL, table_name VARCHAR(100) NOT NULL);
CREATE TABLE propiedad (prop INTEGER PRIMARY KEY, name VARCHAR(100) NOT NULL);
CREATE TABLE "género" ("tableId" INTEGER PRIMARY KEY, rdn VARCHAR(100));
CREATE TABLE imagen ("tableId" INTEGER PRIMARY KEY, rdn VARCHAR(100), "géneroId" INTEGER, "número" INTEGER);
CREATE TABLE "imagen#imagen" ("IMAGENId" INTEGER, imagen VARCHAR(255));
INSERT INTO clase VALUES (1, 'GÉNERO', 'género'), (2, 'IMAGEN', 'imagen');
INSERT INTO propiedad VALUES (1, 'rdn'), (2, 'imagen'), (3, 'imágenes');
