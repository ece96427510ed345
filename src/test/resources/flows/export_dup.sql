-- emp_copy refuses a second Bob (a duplicate key that is not the primary key).
alter table emp_copy add unique (name);
insert into emp_copy values(9, 'Bob', 1);
