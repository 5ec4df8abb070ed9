create table person (
  id int auto_increment primary key,
  name varchar(100) not null,
  city varchar(100)
);
insert into person (name, city) values ('Ada', 'London');
insert into person (name, city) values ('Alan', 'Manchester');
