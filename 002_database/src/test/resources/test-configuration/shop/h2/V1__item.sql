create table item (
  id int auto_increment primary key,
  name varchar(50) not null,
  price decimal(10, 2)
);
insert into item (name, price) values ('apple', 1.50);
insert into item (name, price) values ('pear', 2.00);
