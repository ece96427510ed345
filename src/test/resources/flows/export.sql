-- Target tables of the export tests: dept_t / emp_t with a parent key (emp_t already holds
-- O'Brien, so the flow updates that row), staff_t for XMLToDB and the document model.
drop table if exists emp_t;
drop table if exists dept_t;
drop table if exists staff_t;
create table dept_t(deptno int primary key, dname varchar(20)) engine=InnoDB;
create table emp_t(name varchar(20) primary key, id int, deptno int, foreign key (deptno) references dept_t(deptno)) engine=InnoDB;
insert into emp_t values('O''Brien', 99, null);
create table staff_t(name varchar(20), dept int, salary int);
